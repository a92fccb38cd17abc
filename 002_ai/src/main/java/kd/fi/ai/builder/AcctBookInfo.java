/*
 * Carries one account book's settings through voucher building: ids of the book, its
 * organizations, account table, currencies, periods and exchange table, the selected date range,
 * the source bills keyed by string, and options for difference adjustment and merging entry rows.
 * Almost every member is a plain field accessor. The one derived value is getBookInfo, which
 * lazily builds a minimal gl_accountbook DynamicObject from bookId, periodTypeId and
 * currentPeriodId and caches it in a transient field. A deserialized copy starts with nothing
 * cached and rebuilds the object on first call. Set the book id, period type and current period
 * before that first call, because the cached object is not refreshed when those fields change
 * later.
 */
package kd.fi.ai.builder;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.ORM;

public class AcctBookInfo
    implements Serializable
{
    /**
     * Kept fixed so serialized instances match this class; changing it makes previously serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = 6572243257198066602L;

    private long bizOrgId;
    private long bookId;
    private long bookTypeId;
    private LocaleString bookName;
    private long accountTableId;
    private long acctOrgId;
    private long selectPeriodId;
    private Date selectDateStart;
    private Date selectDateEnd;
    private long acctPolicyCyId; // 按核算会计政策反映的币种ID。
    private long cyId; // 币别类型Id。
    private long cyReportId; // 本位币Id
    /**
     * Starts empty rather than null, so callers can put into it without a null check;
     * setSourceBills may still install null.
     */
    private Map<String, SourceBillInfo> sourceBills = new HashMap<String, SourceBillInfo>();
    
    private boolean coverGLVoucher = false; // 是否覆盖已存在的总账凭证
    
    /**
     * Has no default, so getBuildVoucherType returns null until a value is set.
     */
    private BuildVoucherType buildVoucherType;
    
    private String diffAdjustType = "";
    
    private long diffAccountID = 0l;
    /**
     * Default bounds are -10 and 10, built from the strings "-10" and "10", so each is a
     * BigDecimal with scale 0; the setters may replace either with any value, including null.
     */
    private BigDecimal diffFrom = new BigDecimal(
            Integer.toString(-10));
    private BigDecimal diffTo = new BigDecimal(
            Integer.toString(10));
    
    /**
     * Transient, so it is not written when the object is serialized and is null after
     * deserialization; getBookInfo refills it on demand.
     */
    private transient DynamicObject bookInfo=null;
    
    private boolean unionIgnoreExp =false;//是否合并摘要
    private boolean unionIgnoreRate=false;//合并汇率
    
    private boolean unionIgnorePrice=false;//合并单价
    
    private String explanationUnionType = "2";//表体摘要取值方式
    
    private String constExplanation = "";//分录摘要常量
    
    /**
     * Merging entry rows is on by default, while the three union flags above default to off.
     */
    private boolean mergeEntryRow = true;
    
    private long periodTypeId;
    
    private long currentPeriodId;
    
    private Date currentPeriodEndDate;
    private Date currentPeriodBeginDate;
    
    /**
     * Boxed Long, so it is null until set, unlike the primitive id fields that default to 0.
     */
    private Long exchangeTableID;
    
    private boolean enable;
    
    public AcctBookInfo()
    {
    }
    
    public long getBookId()
    {
        return bookId;
    }
    
    public void setBookId(long bookId)
    {
        this.bookId = bookId;
    }
    
    public long getBookTypeId()
    {
        return bookTypeId;
    }
    
    public void setBookTypeId(long bookTypeId)
    {
        this.bookTypeId = bookTypeId;
    }
    
    public LocaleString getBookName()
    {
        return bookName;
    }
    
    public void setBookName(LocaleString bookName)
    {
        this.bookName = bookName;
    }
    
    public long getAccountTableId()
    {
        return accountTableId;
    }
    
    public void setAccountTableId(long accountTableId)
    {
        this.accountTableId = accountTableId;
    }
    
    public long getAcctOrgId()
    {
        return acctOrgId;
    }
    
    public void setAcctOrgId(long acctOrgId)
    {
        this.acctOrgId = acctOrgId;
    }
    
    public long getSelectPeriodId()
    {
        return selectPeriodId;
    }
    
    public void setSelectPeriodId(long selectPeriodId)
    {
        this.selectPeriodId = selectPeriodId;
    }
    
    public Date getSelectDateStart()
    {
        return selectDateStart;
    }
    
    public void setSelectDateStart(Date selectDateStart)
    {
        this.selectDateStart = selectDateStart;
    }
    
    public Date getSelectDateEnd()
    {
        return selectDateEnd;
    }
    
    public void setSelectDateEnd(Date selectDateEnd)
    {
        this.selectDateEnd = selectDateEnd;
    }
    
    public long getAcctPolicyCyId()
    {
        return acctPolicyCyId;
    }
    
    public void setAcctPolicyCyId(long acctPolicyCyId)
    {
        this.acctPolicyCyId = acctPolicyCyId;
    }
    
    public long getCyId()
    {
        return cyId;
    }
    
    public void setCyId(long cyId)
    {
        this.cyId = cyId;
    }
    
    public long getCyReportId()
    {
        return cyReportId;
    }
    
    public void setCyReportId(long cyReportId)
    {
        this.cyReportId = cyReportId;
    }
    
    /**
     * Returns the map itself, not a copy, so changes a caller makes to it are changes to this
     * book's source bills.
     */
    public Map<String, SourceBillInfo> getSourceBills()
    {
        return sourceBills;
    }
    
    public void setSourceBills(Map<String, SourceBillInfo> sourceBills)
    {
        this.sourceBills = sourceBills;
    }
    
    public boolean isCoverGLVoucher()
    {
        return coverGLVoucher;
    }
    
    public void setCoverGLVoucher(boolean coverGLVoucher)
    {
        this.coverGLVoucher = coverGLVoucher;
    }
    
    public BuildVoucherType getBuildVoucherType()
    {
        return buildVoucherType;
    }
    
    public void setBuildVoucherType(BuildVoucherType buildVoucherType)
    {
        this.buildVoucherType = buildVoucherType;
    }
    
    public String getDiffAdjustType()
    {
        return diffAdjustType;
    }
    
    public void setDiffAdjustType(String diffAdjustType)
    {
        this.diffAdjustType = diffAdjustType;
    }
    
    public long getDiffAccountID()
    {
        return diffAccountID;
    }
    
    public void setDiffAccountID(long diffAccountID)
    {
        this.diffAccountID = diffAccountID;
    }
    
    public BigDecimal getDiffFrom()
    {
        return diffFrom;
    }
    
    public void setDiffFrom(BigDecimal diffFrom)
    {
        this.diffFrom = diffFrom;
    }
    
    public BigDecimal getDiffTo()
    {
        return diffTo;
    }
    
    public void setDiffTo(BigDecimal diffTo)
    {
        this.diffTo = diffTo;
    }
    
    public boolean isUnionIgnoreExp() {
        return unionIgnoreExp;
    }
    
    public void setUnionIgnoreExp(boolean unionIgnoreExp) {
        this.unionIgnoreExp = unionIgnoreExp;
    }
    
    public boolean isUnionIgnoreRate() {
        return unionIgnoreRate;
    }
    
    public void setUnionIgnoreRate(boolean unionIgnoreRate) {
        this.unionIgnoreRate = unionIgnoreRate;
    }
    
    public boolean isUnionIgnorePrice() {
        return unionIgnorePrice;
    }
    
    public void setUnionIgnorePrice(boolean unionIgnorePrice) {
        this.unionIgnorePrice = unionIgnorePrice;
    }

    public String getExplanationUnionType() {
        return explanationUnionType;
    }

    public void setExplanationUnionType(String explanationUnionType) {
        this.explanationUnionType = explanationUnionType;
    }
    
    public String getConstExplanation() {
        return constExplanation;
    }

    public void setConstExplanation(String constExplanation) {
        this.constExplanation = constExplanation;
    }

    public boolean isMergeEntryRow() {
        return mergeEntryRow;
    }

    public void setMergeEntryRow(boolean mergeEntryRow) {
        this.mergeEntryRow = mergeEntryRow;
    }

    public long getBizOrgId() {
        return bizOrgId;
    }

    public void setBizOrgId(long bizOrgId) {
        this.bizOrgId = bizOrgId;
    }

    /**
     * Returns the cached DynamicObject, or, if none is cached, a new gl_accountbook object holding
     * only its id and two nested objects, a bd_period_type and a bd_period, each holding only an
     * id; no other fields are set here.
     */
    public DynamicObject getBookInfo() {
        // Rebuilt only when the cache is null: after construction, after deserialization, or after
        // setBookinfo(null); later changes to bookId, periodTypeId or currentPeriodId are not
        // reflected until then.
        if(bookInfo==null){
            ORM orm = ORM.create();
            bookInfo = orm.newDynamicObject("gl_accountbook");
            
            // With bookId 100, periodTypeId 7 and currentPeriodId 42, the result has id 100,
            // periodtype.id 7 and curperiod.id 42; any of the three never set leaves 0.
            bookInfo.set("id",bookId);
            DynamicObject periodtype = orm.newDynamicObject("bd_period_type");
            periodtype.set("id",periodTypeId);
            
            bookInfo.set("periodtype",periodtype);
            //当前期间
            DynamicObject curperiod = orm.newDynamicObject("bd_period");
            curperiod.set("id",currentPeriodId);
            bookInfo.set("curperiod", curperiod);
        }
        return bookInfo;
    }
    
    public long getCurrentPeriodId() {
        return currentPeriodId;
    }

    /**
     * Copies three values from the period object, reading the keys "id", "endDate" and "begindate"
     * as written; a null argument throws NullPointerException before anything is assigned. It does
     * not touch an object already cached by getBookInfo.
     */
    public void setCurrentPeriod(DynamicObject currentPeriod) {
        this.currentPeriodId = currentPeriod.getLong("id");
        this.currentPeriodEndDate = currentPeriod.getDate("endDate");
        this.currentPeriodBeginDate = currentPeriod.getDate("begindate");
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public Long getExchangeTableID() {
        return exchangeTableID;
    }

    public void setExchangeTableID(Long exchangeTableID) {
        this.exchangeTableID = exchangeTableID;
    }

    public Date getCurrentPeriodEndDate() {
        return currentPeriodEndDate;
    }
    
    public Date getCurrentPeriodBeginDate() {
        return currentPeriodBeginDate;
    }
    
    /**
     * Sets the begin date alone and leaves currentPeriodId unchanged, so the dates and the id can
     * disagree if only one side is updated.
     */
    public void setCurrentPeriodBeginDate(Date beginDate) {
        this.currentPeriodBeginDate = beginDate;
    }
    
    
    public void setCurrentPeriodEndDate(Date enddate) {
        this.currentPeriodEndDate = enddate;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    

    /**
     * Replaces the object that getBookInfo returns; passing null makes the next getBookInfo call
     * build a fresh one. The name has a lowercase i, unlike getBookInfo.
     */
    public void setBookinfo(DynamicObject bookInfo) {
        this.bookInfo = bookInfo;
    }
}
