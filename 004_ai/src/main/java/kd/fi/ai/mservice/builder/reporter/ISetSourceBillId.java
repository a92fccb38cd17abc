/*
 * Writes a source bill ID into the matching header field.
 */
package kd.fi.ai.mservice.builder.reporter;

/**
 * 为了区分源单ID在表头中字段类型,抽象出一个根据源单ID类型设置各自值的接口
 */
interface ISetSourceBillId {
    void SetValue(ReportHeader report, Object billId);
}
