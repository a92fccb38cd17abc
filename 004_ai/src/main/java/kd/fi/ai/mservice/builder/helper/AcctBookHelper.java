/*
 * Builds an AcctBookInfo for a selected account book. LoadBookInfor fetches the gl_accountbook
 * record once per book id per helper instance and copies its name, currency, book type, org,
 * account table, period and rate settings. It then calls SetCalendarInfor to fill the start and
 * end dates of the selected period.
 */
package kd.fi.ai.mservice.builder.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.Period;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.IBuildVchContext;
import kd.fi.ai.mservice.builder.SelectedAcctBook;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 会计账表信息（包含查询和初始化）
 */
public class AcctBookHelper {
    /**
     * Per-instance cache keyed by book id; a null load result is cached too, so a missing book is
     * not queried again.
     */
    private Map<Long, DynamicObject> bookObjs = new HashMap<>();

    private static String EntityId_AcctBooks = "gl_accountbook";

    public AcctBookHelper() {

    }

    public void LoadMainBookInfor() {

    }

    public void LoadAcctPolicyInfor() {

    }

    public void LoadAcctSysOrgReport() {
    }

    public void LoadOrgPolicyInfor() {
    }

    public AcctBookInfo LoadBookInfor(SelectedAcctBook selectedBook, IBuildVchContext ctx) {
        long bookId = selectedBook.getBookId();

        AcctBookInfo bookInfo = new AcctBookInfo();
        bookInfo.setBookId(bookId);
        bookInfo.setBizOrgId(selectedBook.getBizOrgId());

        DynamicObject bookObj;
        // Using containsKey rather than a null check lets a cached null count as already loaded.
        if (bookObjs.containsKey(bookId)) {
            bookObj = bookObjs.get(bookId);
        } else {
            bookObj = BusinessDataServiceHelper.loadSingleFromCache(bookId, EntityId_AcctBooks);
            bookObjs.put(bookId, bookObj);
        }

        // With no book record, the caller gets only bookId and bizOrgId set.
        if (bookObj == null)
            return bookInfo;

        //基础信息
        ILocaleString bookName = (ILocaleString) bookObj.getLocaleString("name");
        bookInfo.setBookName(new LocaleString());
        bookInfo.getBookName().putAll(bookName);

        DynamicObject currency = bookObj.getDynamicObject("basecurrency");
        // The casts assume the referenced records are present and have long primary keys; a
        // missing currency, book type, org or account table throws here.
        long cyId = (long) currency.getPkValue();
        bookInfo.setCyId(cyId);
        // The accounting policy currency is set to the book's base currency.
        bookInfo.setAcctPolicyCyId(cyId);

        DynamicObject bookType = bookObj.getDynamicObject("bookstype");
        bookInfo.setBookTypeId((long) bookType.getPkValue());

        DynamicObject org = bookObj.getDynamicObject("org");
        bookInfo.setAcctOrgId((long) org.getPkValue());

        DynamicObject acctTab = bookObj.getDynamicObject("accounttable");
        bookInfo.setAccountTableId((long) acctTab.getPkValue());

        // This must be set before SetCalendarInfor, which reads it back to load the period.
        bookInfo.setSelectPeriodId(selectedBook.getPeriodId());
        SetCalendarInfor(bookInfo, ctx);

        bookInfo.setBuildVoucherType(selectedBook.getBuildVoucherType());
        bookInfo.setCoverGLVoucher(false);

        //期间、汇率
        bookInfo.setPeriodTypeId(bookObj.getLong("periodtype.id"));
        bookInfo.setCurrentPeriod(bookObj.getDynamicObject("curperiod"));
        bookInfo.setExchangeTableID(bookObj.getLong("exratetable.id"));
        bookInfo.setEnable(bookObj.getBoolean("enable"));

        return bookInfo;
    }

    public void SetCalendarInfor(AcctBookInfo bookInfo, IBuildVchContext ctx) {
        long periodId = bookInfo.getSelectPeriodId();
        // A period id of 0 means no period was selected, so the date range stays unset.
        if (periodId == 0)
            return;
        Period period = BaseDataLoader.loadPeriod(ctx, periodId);
        bookInfo.setSelectDateStart(period.getBegindate());
        bookInfo.setSelectDateEnd(period.getEnddate());
    }

    public void SetBookSysParameters(AcctBookInfo bookInfo) {

    }

    public void SetDistributeAccount(AcctBookInfo bookInfo) {
    }

}
