/*
 * Records, for one accounting book and a batch of bill IDs, which bills got records written during
 * a generation run and which count as failed. The constructor stamps the start time and reads the
 * per-org multibookvocher application parameter and a build-type flag. taskToEnd is meant to be
 * called after generation. It queries records created since that start time for these bills and
 * this book, and fills the set of bills that have records. When the multi-book check is on, it
 * then marks every other bill in billIds as failed.
 */
package kd.fi.ai;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 生成凭证结果
 */
public class GenerateVoucherResult {
	
	private SingleSplitAcctBook acctBook = null;
	
	private String acctBookErrorMessage = null;
	
	private List<Long> billIds = new ArrayList<>(8);
	
	private Boolean thisBookBuildStatus = false;
	
	private Set<Long> hasDaptrackerBillCol = new HashSet<>(8);
	
	private String billType = null;
	
	/**
	 * 启用多簿记凭证参数时需要校验的单据
	 */
	private Set<Long> multiBookNeedSuccessIds = new HashSet<>(8);
	
	/**
	 * 未生成成功的单据
	 */
	private Set<Long> multiFailsBillIds = new HashSet<>(8);

	private Boolean isJustBuildBizvoucher = false;
	
	private Date start;


	
	public GenerateVoucherResult(SingleSplitAcctBook acctBook, List<Long> billIds, String billType,String buildVoucherType) {
		super();
		this.acctBook = acctBook;
		this.billIds = billIds;
		this.billType = billType;
		start = new Date();
		// The parameter is looked up for the book's accounting org, so acctBook must be non-null
		// here; a missing value counts as false.
		Object loadAppParameterFromCache = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("83bfebc8000017ac", "10", acctBook.getAcctOrgID(), 0L), "multibookvocher");
		boolean multibookvocher = loadAppParameterFromCache!=null ? (boolean)loadAppParameterFromCache : false;
		if(multibookvocher){
			// Copying every bill ID turns on the failure check in taskToEnd; an empty batch leaves
			// the set empty and the check off.
			this.multiBookNeedSuccessIds = new HashSet<>(billIds);
		}
        // Only the exact string "1" switches taskToEnd to the business-voucher query; null or any
        // other value keeps the tracker query.
        if("1".equals(buildVoucherType)){
            this.isJustBuildBizvoucher = true;
        }
	}

	public SingleSplitAcctBook getAcctBook() {
		return acctBook;
	}

	public void setAcctBook(SingleSplitAcctBook acctBook) {
		this.acctBook = acctBook;
	}

	public String getAcctBookErrorMessage() {
		return acctBookErrorMessage;
	}

	public void setAcctBookErrorMessage(String acctBookErrorMessage) {
		this.acctBookErrorMessage = acctBookErrorMessage;
	}

	public List<Long> getBillIds() {
		return billIds;
	}

	public void setBillIds(List<Long> billIds) {
		this.billIds = billIds;
	}

	public Boolean getThisBookBuildStatus() {
		return thisBookBuildStatus;
	}

	public void setThisBookBuildStatus(Boolean thisBookBuildStatus) {
		this.thisBookBuildStatus = thisBookBuildStatus;
	}

	


	public Set<Long> getHasDaptrackerBillCol() {
		return hasDaptrackerBillCol;
	}

	public void setHasDaptrackerBillCol(Set<Long> hasDaptrackerBillCol) {
		this.hasDaptrackerBillCol = hasDaptrackerBillCol;
	}

	public String getBillType() {
		return billType;
	}

	public void setBillType(String billType) {
		this.billType = billType;
	}

	public Set<Long> getMultiBookNeedSuccessIds() {
		return multiBookNeedSuccessIds;
	}

	public void setMultiBookNeedSuccessIds(Set<Long> multiBookNeedSuccessIds) {
		this.multiBookNeedSuccessIds = multiBookNeedSuccessIds;
	}

	public Set<Long> getMultiFailsBillIds() {
		return multiFailsBillIds;
	}

	public void setMultiFailsBillIds(Set<Long> multiFailsBillIds) {
		this.multiFailsBillIds = multiFailsBillIds;
	}

	public void taskToEnd(){
        if(this.isJustBuildBizvoucher) {
            // Business vouchers are matched by creation time since construction, source bill type
            // and ID, template and book ID.
            QFilter qfa = new QFilter("createtime", ">=", start);
            QFilter qfb = new QFilter("sourcebill", "=", billType);
            QFilter qfc = new QFilter("sourcebillid", "in", billIds);
            QFilter qfd = new QFilter("templateid", "=", acctBook.getVchtemplateId());
            QFilter qfe = new QFilter("book.id", "=", acctBook.getBookID());

            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(GenerateVoucherResult.class.getName(), "ai_bizvoucher", "sourcebillid", new QFilter[]{qfa, qfb, qfc, qfd, qfe}, null)) {
                Iterator<Row> iterator = queryDataSet.iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    this.hasDaptrackerBillCol.add(row.getLong("sourcebillid"));
                }
        	}
	    }else{
        // Tracker rows are matched by bill type, template, book type, operation and bill ID, with
        // no book ID filter, and are limited to rows created since construction.
        QFilter qfa = new QFilter("billtype", "=", billType);
        QFilter qfb = new QFilter("vchtemplateid", "=", acctBook.getVchtemplateId());
        QFilter qfc = new QFilter("booktype.id", "=", acctBook.getBookTypeID());
        QFilter qfd = new QFilter("reoper", "=", acctBook.getOper());
        QFilter qfe = new QFilter("sourcebillid", "in", billIds);
        QFilter qff = new QFilter("createdate", ">=", start);
        
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(GenerateVoucherResult.class.getName(), "ai_daptracker", "sourcebillid", new QFilter[] {qfa, qfb, qfc, qfd, qfe, qff}, null)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
	            Row row = iterator.next();
	            this.hasDaptrackerBillCol.add(row.getLong("sourcebillid"));
	        }
		}
	}
        // Bills with no matching row become failures only when the multi-book parameter was on at
        // construction; otherwise multiFailsBillIds is left as it was. Each ID in billIds is
        // checked, including IDs set later through setBillIds.
        if(!multiBookNeedSuccessIds.isEmpty()){
        	for(Long id:billIds){
        		if(!hasDaptrackerBillCol.contains(id)){
        			multiFailsBillIds.add(id);
        		}
        	}
        }
        
    }
	public Boolean getIsJustBuildBizvoucher() {
		return isJustBuildBizvoucher;
	}

	public void setIsJustBuildBizvoucher(Boolean isJustBuildBizvoucher) {
		this.isJustBuildBizvoucher = isJustBuildBizvoucher;
	}
	

}
