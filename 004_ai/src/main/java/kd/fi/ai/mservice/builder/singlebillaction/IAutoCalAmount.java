/*
 * Declares AutoCal, which takes a business voucher entry and returns a boolean.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import kd.fi.ai.mservice.builder.buildresult.BizVoucherEntry;

interface IAutoCalAmount {

    boolean AutoCal(BizVoucherEntry entry);
}
