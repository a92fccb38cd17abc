/*
 * Writes failure reports outside a voucher build task: it feeds error entries into a fresh
 * BuildVchReporter and saves them at once on the gl route. Because BeginTask is never called, the
 * headers get no transaction ID, and the runtime type of each bill ID decides which ID field is
 * filled.
 */
package kd.fi.ai.mservice.builder.reporter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;

public class DapReportUtil {
    /**
     * Holds the arguments of one AddErrorReport call, so that several reports can be batched into
     * one save.
     */
    public static class ReportData {
        // 账簿信息
        private AcctBookInfo book;
        // 源单信息
        private SourceBillInfo sourceBill;
        // 源单分录FId
        private Object sourceBillId;
        // 源单单据FBillNO
        private String sourceBillNo;
        // 使用的凭证模板
        private String vchTemplateID;
        // 错误或警告检查项
        private VoucherCheckItem checkItem;
        // 错误或警告级别
        private VoucherErrLevel errLevel;
        // 错误或警告信息
        private String errMessage;

        public AcctBookInfo getBook() {
            return book;
        }

        public void setBook(AcctBookInfo book) {
            this.book = book;
        }

        public SourceBillInfo getSourceBill() {
            return sourceBill;
        }

        public void setSourceBill(SourceBillInfo sourceBill) {
            this.sourceBill = sourceBill;
        }

        public Object getSourceBillId() {
            return sourceBillId;
        }

        public void setSourceBillId(Object sourceBillId) {
            this.sourceBillId = sourceBillId;
        }

        public String getSourceBillNo() {
            return sourceBillNo;
        }

        public void setSourceBillNo(String sourceBillNo) {
            this.sourceBillNo = sourceBillNo;
        }

        public String getVchTemplateID() {
            return vchTemplateID;
        }

        public void setVchTemplateID(String vchTemplateID) {
            this.vchTemplateID = vchTemplateID;
        }

        public VoucherCheckItem getCheckItem() {
            return checkItem;
        }

        public void setCheckItem(VoucherCheckItem checkItem) {
            this.checkItem = checkItem;
        }

        public VoucherErrLevel getErrLevel() {
            return errLevel;
        }

        public void setErrLevel(VoucherErrLevel errLevel) {
            this.errLevel = errLevel;
        }

        public String getErrMessage() {
            return errMessage;
        }

        public void setErrMessage(String errMessage) {
            this.errMessage = errMessage;
        }
    }

    /**
     * Each bill becomes one Error row with check item Other and template "0", keyed by its id
     * field. All bills share one source entity and one message and are saved together.
     */
    public static void saveReport(String entityKey,DynamicObject[] billDatas,String errMessage, String buildType, String buildVoucherType){
        IBuildVchReporter reporter = new BuildVchReporter();
        SourceBillInfo billInfo = new SourceBillInfo();
        billInfo.setEntityNumber(entityKey);
        for(DynamicObject billData : billDatas){

            // Defaults to an empty number when the entity has no billno field and reading it
            // throws.
            String billNumber = "";
            try {
                billNumber = billData.getString("billno");
            }catch (Exception ignored){
                // 还有可能不存在编码字段
            }
            reporter.AddErrorReport(null, billInfo, billData.getLong("id"), billNumber,"0", VoucherCheckItem.Other, VoucherErrLevel.Error,errMessage,buildType,buildVoucherType);
        }
        reporter.SaveReoprt("gl");
    }
    public static void saveReport(ReportData data, String buildType, String buildVoucherType) {
        saveReport( new ReportData[]{data},buildType,buildVoucherType);
    }


    /**
     * Entries that share a source bill ID end up under one header, because they all go through the
     * same reporter.
     */
    public static void saveReport(ReportData[] datas, String buildType, String buildVoucherType) {
        IBuildVchReporter reporter = new BuildVchReporter();
        for(ReportData data : datas){
            reporter.AddErrorReport(data.book, data.sourceBill, data.sourceBillId, data.sourceBillNo,data.vchTemplateID, data.checkItem, data.errLevel,data.errMessage,buildType,buildVoucherType);
        }
        reporter.SaveReoprt("gl");
    }
}
