/*
 * Contract for writing one source bill id value onto a voucher header.
 */
package kd.fi.ai.mservice.builder.setvaluehandle;

import kd.fi.ai.mservice.builder.buildresult.BizVoucher;

interface ISetSourceBillId {

    void SetValue(BizVoucher voucherHeader, Object value);
}
