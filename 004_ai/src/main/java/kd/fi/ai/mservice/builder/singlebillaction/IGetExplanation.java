/*
 * Declares GetValue, which produces a String from a voucher entry.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;

interface IGetExplanation {
    String GetValue(IVoucherEntry entry);
}
