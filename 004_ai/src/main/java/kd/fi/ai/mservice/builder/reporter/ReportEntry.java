/*
 * ORM-mapped entry row of a build report, stored in T_AI_BuildReportEntry on the gl route.
 */
package kd.fi.ai.mservice.builder.reporter;

import java.sql.Types;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

@DataEntityTypeAttribute(tableName = "T_AI_BuildReportEntry", dbRouteKey = "gl")
public class ReportEntry implements Cloneable  {
    // 错误报告分录ID
    private long entryId;
    /**
     * Position within its header, numbered from 1 by SaveReoprt.
     */
    private int seq;
    // 错误报告检查项 VoucherCheckItem
    private String checkItem;
    // 错误报告级别 VoucherErrLevel
    private String errLevel;
    // 错误报告信息
    private String message;


    //region 错误报告分录ID
    @SimplePropertyAttribute(alias = "FEntryId", dbType = Types.BIGINT, isPrimaryKey = true)
    public long getEntryId() { return entryId; }
    /**
     * Assigned from the entry table's sequence in SaveReoprt just before saving.
     */
    public void setEntryId(long entryId) { this.entryId = entryId; }
    //endregion

    @SimplePropertyAttribute(alias = "FSeq", dbType = Types.INTEGER)
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }

    //region 错误报告检查项
    @SimplePropertyAttribute(alias = "FCheckItem", dbType = Types.CHAR)
    public String getCheckItem() { return checkItem; }
    public void setCheckItem(String checkItem) { this.checkItem = checkItem; }
    //endregion

    //region 错误报告级别
    @SimplePropertyAttribute(alias = "FErrLevel", dbType = Types.CHAR)
    public String getErrLevel() { return errLevel; }
    public void setErrLevel(String errLevel) { this.errLevel = errLevel; }
    //endregion

    //region 错误报告信息
    @SimplePropertyAttribute(alias = "FMessage", dbType = Types.NVARCHAR)
    public String getMessage() { return message; }

    public void setMessage(String message) {
        // Longer messages keep only their first 1000 characters; for example, a 1200-character
        // message keeps characters 0 to 999.
        if(message.length()>1000) {
            this.message = message.substring(0, 1000);
        }else {
            this.message = message;
        }
    }
    //endregion

    @Override
    public ReportEntry clone() throws CloneNotSupportedException {
        // A field-by-field copy. Every field is a primitive or a String, so the copy can get its
        // own ID and seq without changing the original.
        return (ReportEntry)super.clone();
    }
}
