/*
 * Strategy comparing a new voucher entry with an original one, returning a boolean.
 */
package kd.fi.ai.mservice.builder.singlebillaction;

import kd.fi.ai.mservice.builder.buildresult.IVoucherEntry;

interface IMergeDc {
    boolean Merge(IVoucherEntry newEntry, IVoucherEntry originalEntry);
}
