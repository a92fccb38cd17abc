/*
 * Declares GetValue, which produces a BigDecimal from a voucher entry.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import java.math.BigDecimal;

import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;

interface IGetLocalRate {
    BigDecimal GetValue(IVoucherEntry entry);
}
