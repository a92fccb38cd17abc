/*
 * Strategy comparing a new voucher entry with an original one, also given their voucher, returning
 * a boolean.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import kd.fi.ai.mservice.builder.buildresult.IVoucher;
import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;

interface IMergeLocalRate {
    boolean Merge(IVoucher<?> voucher, IVoucherEntry newEntry, IVoucherEntry originalEntry);
}
