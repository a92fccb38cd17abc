/*
 * Strategy that derives a BigDecimal value from one voucher entry.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;

import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;

interface IGetPrice {
    BigDecimal GetValue(IVoucherEntry entry);
}
