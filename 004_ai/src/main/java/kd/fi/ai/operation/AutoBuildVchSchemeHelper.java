/*
 * Builds voucher-generation schemes that group source bill ids by accounting book and by the
 * accounting period their bookkeeping date falls in. Failures are recorded per template, per book
 * and per bill in BuildSchemaErrorCode objects. The multi-template buildScheme checks each
 * template, loads matching books through loadBook, and reads bills in batches of 500. For each
 * bill it resolves a date, then adds the bill to an existing SelectedAcctBook whose cached period
 * contains that date, or creates a new one. The single-template overload does the same for one
 * known book, and the buildErrorReport overloads turn the recorded failures into report rows saved
 * under "gl".
 */
package kd.fi.ai.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AcctBook;
import kd.fi.ai.BuildSchemaErrorCode;
import kd.fi.ai.SingleSplitAcctBook;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.builder.AcctBookInfo;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapWriteAndBlackOpSetUtil;
import kd.fi.ai.event.DataSourceFactory;
import kd.fi.ai.mservice.builder.BuildVchScheme;
import kd.fi.ai.mservice.builder.SelectedAcctBook;
import kd.fi.ai.mservice.builder.SelectedSourceBill;
import kd.fi.ai.mservice.builder.context.BuildVchContext;
import kd.fi.ai.mservice.builder.context.SingleTaskContext;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.mservice.service.helper.VchTemplateMainData;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.ai.util.FieldReplaceUtil;
import kd.fi.ai.util.PeriodUtil;

public class AutoBuildVchSchemeHelper {

  /**
   * Returns null if no template keeps a true build status, after saving an error report, or if no
   * bill reached any book. Otherwise it returns the scheme. Each SelectedAcctBook created here
   * gets exactly one SelectedSourceBill, so later code reads it with get(0). A new
   * SelectedAcctBook is added whenever no existing entry for the same book id has a cached period
   * covering the bill's date.
   */
  public static BuildVchScheme buildScheme(Deque<DynamicObject> templates, String entityNumber, AcctBook acctBook,
      Set<Long> billids, boolean multiDap, boolean ignoreTemplateUnique, String mergeCode, String cacheKeyId,
      Long eventClass, String previewpageid, String buildType, String reoper, String buildVoucherType,
      boolean isBizGenGlVch,boolean ignorebillstatus) {
    BuildVchScheme scheme = new BuildVchScheme();
    // Each call gets a fresh random transaction id.
    scheme.setTransId(UUID.randomUUID().toString());
    scheme.setBatchCacheId(cacheKeyId);
    scheme.setIgnorebillstatus(ignorebillstatus);
    Map<Long, DynamicObject> periodCache = new HashMap<Long, DynamicObject>();
    // Keys are the date expression concatenated with the book type id. When a later template has
    // the same key, it does not rebuild entries. It only appends its template id to the matching
    // books. Example: two templates both using "newdate" on book type 7 share the key "newdate7".
    Set<String> tempCache = new HashSet<String>(templates.size());
    // Taken once, so every bill dated by "newdate" gets the same timestamp across all templates
    // and books.
    Date now = VchExpireDate.getNowByUserTimeZone();
    // One error record per template, in template order. Each record gets its own copy of the bill
    // id list.
    List<BuildSchemaErrorCode> templateValiError = new ArrayList<BuildSchemaErrorCode>(templates.size());
    for (DynamicObject template : templates) {
      Long temId = template.getLong("id");
      List<Long> billIds = new ArrayList<>(billids);
      BuildSchemaErrorCode bsErrorCode = new BuildSchemaErrorCode(temId, billIds);
      templateValiError.add(bsErrorCode);
      String toJson = template.getString("fxml");
      // A blank fxml is recorded as a template error, and the template is skipped.
      if (StringUtils.isBlank(toJson)) {
        String msg = ResManager.loadKDString("模板FXML文件数据为空，请检查是否模板异常。", "AutoBuildVchSchemeHelper_11",
            "fi-ai-mservice");
        bsErrorCode.setTemplateErrorMessage(msg);
        continue;
      }
      VCHTemplate vchTemplate = null;
      try {
        // Any exception while deserialising or caching the template becomes a template error.
        vchTemplate = DapCache.getTemplate(temId, toJson);
      }
      catch (Exception e) {
        String msg = ResManager.loadKDString("模板反序列化出错，请删除后重建模板。", "AutoBuildVchSchemeHelper_1",
            "fi-ai-mservice");
        bsErrorCode.setTemplateErrorMessage(msg);
        continue;
      }
      // When the template was built for another source entity, its accounting-org field name is
      // mapped to this entity's field name, so the comparison below uses names from the same
      // entity.
      if (!vchTemplate.getSourceBill().equals(entityNumber)) {
        Map<String, String> commonAndSourceFieldcol = FieldReplaceUtil.getCommonAndSourceFieldcol(vchTemplate.getSourceBill(),entityNumber);
        String acctOrg = vchTemplate.getAcctOrgSet();
        if (commonAndSourceFieldcol.containsKey(acctOrg)) {
          vchTemplate.setAcctOrgSet(commonAndSourceFieldcol.get(acctOrg));
        }
      }

      // Templates whose accounting-org field differs from the book's business-org field are
      // skipped with a null template message. buildErrorReport then writes a row for them only if
      // bill or book messages exist.
      if (!acctBook.getBizOrgField().equalsIgnoreCase(vchTemplate.getAcctOrgSet())) {
        String msg = null;
        bsErrorCode.setTemplateErrorMessage(msg);
        continue;
      }
      VchExpireDate vchDateBox = vchTemplate.getVchDateSet2();
      if (vchDateBox == null) {
        String msg = ResManager.loadKDString("凭证模板设置的凭证日期为空,请检查凭证模板。", "AutoBuildVchSchemeHelper_2",
            "fi-ai-mservice");
        bsErrorCode.setTemplateErrorMessage(msg);
        continue;
      }

      // "newdate" and "lastdate" are handled specially further down. Any other expression is
      // evaluated against bill fields.
      String vchDateSet = "";
      if (StringUtils.isNotBlank(vchDateBox)) {
        vchDateSet = vchDateBox.getExp();
      }
      ISingleTaskContext taskContext = new SingleTaskContext();
      // An eventClass of 0 means the source is an ordinary bill entity. Otherwise the entity type
      // comes from the event class metadata.
      if (eventClass == 0) {
        taskContext.setSrcEntityType(EntityMetadataCache.getDataEntityType(entityNumber));
      }
      else {
        taskContext.setSrcEntityType(AiEventMetaUtil.getEntityType(eventClass));
      }
      taskContext.setBuildVchContext(new BuildVchContext());
      taskContext.setBookInfo(new AcctBookInfo());
      // The compiler is built once per template. The current period dates it may need are set on
      // the same book info for each book further down.
      VchDateComplier vchDateComplier = new VchDateComplier(taskContext, vchDateBox);
      // An empty or null result means the organisation has no usable books. This is a
      // template-level error, and the template is skipped.
      DynamicObjectCollection bookFromAccSyss = loadBook(acctBook, vchTemplate);
      if (bookFromAccSyss == null || bookFromAccSyss.isEmpty()) {
        String msg = ResManager.loadKDString("核算主体没有设置核算体系或者会计账簿未设置。", "AutoBuildVchSchemeHelper_3",
            "fi-ai-mservice");
        bsErrorCode.setTemplateErrorMessage(msg);
        continue;
      }
      for (DynamicObject bookFromAccSys : bookFromAccSyss) {
        Long bookid = bookFromAccSys.getLong("id");
        long acctOrgAccountTableID = bookFromAccSys.getLong("accounttable.id");
        // An account table id of 0 on the template accepts any table. A mismatch is recorded only
        // as a book error, and the loop moves on to the next book.
        if(vchTemplate.getAcctTableId()!= 0 && vchTemplate.getAcctTableId() != acctOrgAccountTableID){
          String msg =ResManager.loadKDString("凭证模板的科目表不是当前核算组织启用的科目表。", "AutoBuildVchSchemeHelper_4", "fi-ai-mservice");
          bsErrorCode.getBookErrorMessage().put(bookid, msg);
          continue;
        }
        String tempCacheKey = vchDateSet + bookFromAccSys.getString("bookstypeid");
        // The book is matched by id, while the key uses book type. The template id is appended to
        // the first source bill of each selected book with this id.
        if (tempCache.contains(tempCacheKey)) {
          for (SelectedAcctBook book : scheme.getSelectedBooks()) {
           
            if (book.getBookId() == bookFromAccSys.getLong("id")) {
                
                book.getSelectedSourceBills().get(0).getTemplateIds().add(template.getLong("id"));
            }
            
          }
          continue;
        }
        tempCache.add(tempCacheKey);
        Set<Long> bookErrIds = new HashSet<>();
        long periodTypeID = bookFromAccSys.getLong("periodtype.id");
        Long[] ids = billids.toArray(new Long[billids.size()]);
        Set<Long> idbatch = new HashSet<>(ids.length);
        Date lastDate = null;
        Date begindate = bookFromAccSys.getDate("begindate");
        taskContext.getBookInfo().setCurrentPeriodBeginDate(begindate);
       
        // The current period end date also serves as the bookkeeping date for the "lastdate"
        // setting.
        lastDate = bookFromAccSys.getDate("enddate");
        taskContext.getBookInfo().setCurrentPeriodEndDate(lastDate);
        // The counter i starts at 1 so that it counts items. A batch is flushed every 500 ids and
        // at the last id. Example: 1201 ids flush at i = 500, 1000 and 1201, giving batches of
        // 500, 500 and 201.
        for (int i = 1; i < ids.length + 1; i++) {
          //按每500条分批取数
          idbatch.add(ids[i-1]);
          if(i%500 ==0 || i == ids.length){
          // errids starts as the whole batch. After the pre-check, removing what is left in
          // idbatch leaves exactly the ids the pre-check dropped. These get the "already generated
          // under all operations" message.
          Set<Long> errids = new HashSet<>(idbatch);
          DapWriteAndBlackOpSetUtil.preCheckBillidsToReoper(idbatch, reoper, entityNumber, bookFromAccSys.getLong("bookstypeid"));
          errids.removeAll(idbatch);
          String opermsg = ResManager.loadKDString("对应的单据在全部操作下均已经生成凭证。", "AutoBuildVchSchemeHelper_15",
              "fi-ai-mservice");
          errids.stream().forEach(v->{
            bsErrorCode.getBillErrorMessage().put(v,opermsg);
          });
          bookErrIds.addAll(errids);
          // The selector holds the bill number column plus the columns the date expression needs.
          String selector = null;
          if (eventClass == 0) {
            selector =  DapBuildVoucherCommonUtil.getBillNoFormBill(entityNumber);
          }else {
            selector = "number billno";
          }
          selector += ","+vchDateComplier.getSelectedSourceEntity().getSelectString();
          DynamicObjectCollection bills = null;
          // Bill entities are queried directly. Event classes are read through the event data
          // source with the same selector.
          if (eventClass == 0) {
            bills = QueryServiceHelper.query(entityNumber, selector, new QFilter[]{new QFilter("id","in",idbatch)});
          }
          else {
            bills = DataSourceFactory.getDataSource().getEventObjectCollection(eventClass, idbatch, selector);
          }

          // Must run before the date handler reads field values from these rows, because it needs
          // this result type.
          vchDateComplier.buildSourceRowPropsDictory(bills.getDynamicObjectType());

          for (DynamicObject billObj: bills){
            Date bookDate = null;
            Long billid = billObj.getLong("id");
            // A constant date is used only when the date is fixed, a constant exists and no
            // expression is set. Otherwise the expression rules below apply.
            if (vchDateBox.ifFix() && vchDateBox.getConstDate() != null && StringUtils.isEmpty(vchDateBox.getExp())) {
              bookDate = vchDateBox.getConstDate();
            }
            else {
              if ("newdate".equalsIgnoreCase(vchDateSet)) {
                bookDate = now;
              }
              else if ("lastdate".equalsIgnoreCase(vchDateSet)) {
                bookDate = lastDate;
              }
              else {
                // The date comes from the bill fields selected above. When it is null, a normal
                // build records a bill error. A preview build, where previewpageid is non-empty,
                // uses the current time instead.
                Map<String, DynamicProperty> fldProperties = vchDateComplier.getSelectedSourceEntity().getFldProperties();
                bookDate = vchDateComplier.getDateGetHandler().GetVchFldValue(fldProperties, billObj, null);
                if (null == bookDate) {
                  if (StringUtils.isEmpty(previewpageid)) {
                    String msg = String.format(
                        ResManager.loadKDString("获取记账日期为空，请检查凭证模板“%s”[记账日期]配置及对应单据数据。", "AutoBuildVchSchemeHelper_5",
                            "fi-ai-mservice"),
                        template.getString("name"));
                    bsErrorCode.getBillErrorMessage().put(billid, msg);
                    bookErrIds.add(billid);
                    continue;
                  }
                  else {
                    bookDate = new Date();
                  }
                }
              }
            }
            // Looks for an entry of the same book whose cached period contains the date. Both
            // bounds are inclusive, so a date on 31 January fits a period ending on 31 January.
            // The bill is added there, and the template id is added only if not already present.
            boolean existBook = false;
              for (SelectedAcctBook book : scheme.getSelectedBooks()) {
                if (book.getBookId() != bookFromAccSys.getLong("id")) {
                  continue;
                }
                DynamicObject period = periodCache.get(book.getPeriodId());
                if (bookDate.compareTo(period.getDate("begindate")) >= 0
                    && bookDate.compareTo(period.getDate("enddate")) <= 0) {
                  book.getSelectedSourceBills().get(0).getBillIds().add(billObj.getLong("id"));
                  Deque<Long> templateIds = book.getSelectedSourceBills().get(0).getTemplateIds();
                  if(!templateIds.contains(template.getLong("id"))) {
                      templateIds.add(template.getLong("id"));
                  }
                  existBook = true;
                  break;
                }
              }
            if (!existBook) {
              // The period is looked up from the date, the book's period type and its current
              // period. If none is found, this is a bill error for this book.
              DynamicObject period = PeriodUtil.getPeriodByDate(bookDate, periodTypeID, bookFromAccSys.getLong("curperiod.id"));
              if (null == period) {
                String msg = String.format(
                    ResManager.loadKDString("根据日期[%s]获取对应期间类型的会计期间出错",
                        "AutoBuildVchSchemeHelper_8", "fi-ai-mservice"),
                    bookDate);
                bsErrorCode.getBillErrorMessage().put(billid, msg);
                bookErrIds.add(billid);
                continue;
              }
              periodCache.put(period.getLong("id"), period);
              SelectedAcctBook sAcctBook = new SelectedAcctBook();
              sAcctBook.setBizOrgId(acctBook.getBizOrgID());
              sAcctBook.setBookId(bookFromAccSys.getLong("id"));
              sAcctBook.setPeriodId(period.getLong("id"));
              sAcctBook.setCoverGLVoucher(false);
              // The voucher type starts as BizAndGLVoucher. isBizGenGlVch switches it to
              // OnlyGLVoucher, and a buildVoucherType of "1" overrides both with OnlyBizVoucher.
              // Example: isBizGenGlVch true with "1" gives OnlyBizVoucher. "2" keeps whatever was
              // set before.
              sAcctBook.setBuildVoucherType(BuildVoucherType.BizAndGLVoucher);
              if (isBizGenGlVch) {
                sAcctBook.setBuildVoucherType(BuildVoucherType.OnlyGLVoucher);

              }
              // 1-业务 2-总账
              if ("1".equals(buildVoucherType)) {
                sAcctBook.setBuildVoucherType(BuildVoucherType.OnlyBizVoucher);

              }
              else if ("2".equals(buildVoucherType)) {
                //默认就是总账凭证
              }
              SelectedSourceBill sourceBill = new SelectedSourceBill();
              sourceBill.setEntityNumber(entityNumber);
              sourceBill.getBillIds().add(billid);
              // Each source bill is grouped singly, with no union fields.
              sourceBill.setUnionType(GLVoucherUnionType.Single);
              sourceBill.setUnionFields(null);
              sourceBill.setMultiDap(multiDap);
              sourceBill.setIgnoreTemplateUnique(ignoreTemplateUnique);
              sourceBill.setMergeCode(mergeCode);
              sourceBill.getTemplateIds().add(template.getLong("id"));
              sAcctBook.getSelectedSourceBills().add(sourceBill);
              scheme.getSelectedBooks().add(sAcctBook);
            }
          }
          // Emptied so the next batch starts with no ids.
          idbatch.clear();
          } 
       
        }
        String msg = ResManager.loadKDString("该账簿下的全部模板构造方案失败。", "AutoBuildVchSchemeHelper_14", "fi-ai-mservice");
        // The book is marked failed only when every requested bill failed for this book. Only
        // failures recorded while processing this book are counted.
        if(ids.length == bookErrIds.size()) {
          // With an empty billids set, both counts are 0, so any book reaching this check is
          // marked failed.
          bsErrorCode.getBookErrorMessage().put(bookid, msg);
        }
      }
      // The template fails only when every loaded book carries a book error. Books reused through
      // tempCache add no error, so they keep the template alive.
      if(bookFromAccSyss.size() == bsErrorCode.getBookErrorMessage().size()) {
        bsErrorCode.setBuildStatus(false);
      }
    }
    // In this overload, errors are reported only when every template failed. Partial failures are
    // not reported here.
    List<BuildSchemaErrorCode> notfails = templateValiError.stream().filter(v->v.getBuildStatus()).collect(Collectors.toList());
    if(notfails.isEmpty()) {
      Boolean ec = eventClass==0L?false:true;
      buildErrorReport(templateValiError,entityNumber, ec,buildType,buildVoucherType);
      return null;
    }
    // Templates can pass while every bill still failed date or period resolution. In that case no
    // book was selected, and the result is null.
    if (scheme.getSelectedBooks().size() == 0) {
      return null;
    }
    return scheme;
  }
  /**
   * Writes one report row per template and bill that has a message, then saves the report under
   * "gl".
   */
  private static void buildErrorReport(List<BuildSchemaErrorCode> templateValiError, String billtype, Boolean eventClass,String buildType,String buildVoucherType) {
    if (templateValiError.isEmpty()) {
      return;
    }
    IBuildVchReporter reporter = new BuildVchReporter();
    SourceBillInfo billInfo = new SourceBillInfo();
    billInfo.setEntityNumber(billtype);
    //各模板的单据集合相同，取第一个即可
    List<Long> sids = templateValiError.get(0).getBillIds();
    // Event sources use the "number" column. Bill entities use their own bill number field.
    String billno = eventClass ? "number"
        : DapBuildVoucherCommonUtil.getBillNoFormBill(billtype);
    String selectcol = "id" + "," + billno;
    Map<Object,String> idAndNo = new HashMap<>(sids.size());
    // Maps bill id to bill number, so that each report row can show the number.
    try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.bos.ext.fi.ai.DapVoucherUtil", billtype,
        selectcol,
        new QFilter("id", "in", sids).toArray(), null)) {
      for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext(); ) {
        Row row = iterator.next();
        Object id = row.get("id");
        String no = row.getString(billno);
        idAndNo.put(id,no);
      }}
    for(BuildSchemaErrorCode tve: templateValiError) {
      List<Long> billIds = tve.getBillIds();
      Long templateid = tve.getTemplateid();
      for(Long billid: billIds) {
        // Message precedence is the template message first, then this bill's message, then all
        // book messages joined with ";". Null book values become empty strings. Example: book
        // errors "A" and "B" give "A;B". With no message at all, no row is written.
        String msg = tve.getTemplateErrorMessage();
        if(msg == null) {
          msg = tve.getBillErrorMessage().get(billid)!=null?tve.getBillErrorMessage().get(billid).toString():msg;
        }

        if(msg == null) {
          Map<Long, Object> bookErrorMessage = tve.getBookErrorMessage();
          if(!bookErrorMessage.isEmpty()) {
            List<String> messagecol = bookErrorMessage.entrySet().stream().map(v->v.getValue()!=null?v.getValue().toString():"").collect(Collectors.toList());
            msg = String.join(";", messagecol);
          }
        }
        if(msg == null) {
          continue;
        }

        reporter.AddErrorReport(null, billInfo,billid, idAndNo.get(billid), String.valueOf(templateid),
            VoucherCheckItem.Bill, VoucherErrLevel.Error, msg,buildType,buildVoucherType);
      }

    }
    reporter.SaveReoprt("gl");
  }

  /**
   * Always throws. A positive count gives the fixed empty-date message, and any other count gives
   * expMsg.
   */
  private static void throwException(int templateDateInValid,  String expMsg) throws Exception {
    if (templateDateInValid > 0) {
      throw new Exception(ResManager.loadKDString( "获取记账日期为空，请检查凭证模板[记账日期]配置及对应单据数据。", "AutoBuildVchSchemeHelper_10", "fi-ai-mservice"));
    }
    throw new Exception(expMsg);
  }

  /**
   * Restricts books by the book types the accounting organisation may access. A null permission
   * list adds no such filter. The selected columns are aliased as bookstypeid, begindate and
   * enddate, which buildScheme reads.
   */
  private static DynamicObjectCollection loadBook(AcctBook book, VCHTemplate vchTemplate){
    //只处理核算组织权限
    List<Long> orgIds = Collections.singletonList(book.getAcctOrgID());
    List<Long> bookTypeList = AccSysUtil.getBookTypeDataPermission(orgIds);
    QFilter bookTypeFilter = null;
    if (bookTypeList != null) {
      bookTypeFilter =  new QFilter("bookstype","in",bookTypeList);
    }
    // A non-zero book id loads just that book, with no enable filter.
    if(book.getBookID() != 0){
      List<QFilter> qFilters = new ArrayList<>();
      qFilters.add(new QFilter("id","=",book.getBookID()));

      if(bookTypeFilter != null){
        qFilters.add(bookTypeFilter);
      }
      return QueryServiceHelper.query("gl_accountbook",
          "id,periodtype.id,curperiod.id,accounttable.id,bookstype.id bookstypeid,curperiod.enddate enddate,curperiod.begindate begindate",
          qFilters.toArray(new QFilter[0]));
    }else {
      // Without a book id, this loads the organisation's enabled books. They are narrowed to the
      // template's book types when the template lists any.
      List<QFilter> qFilters = new ArrayList<>();
      qFilters.add(new QFilter("org","=",book.getAcctOrgID()));
      if(!vchTemplate.getBookTypeIds().isEmpty()){
        qFilters.add(new QFilter("bookstype","in",vchTemplate.getBookTypeIds()));
      }
      if(bookTypeFilter != null){
        qFilters.add(bookTypeFilter);
      }
      qFilters.add(new QFilter("enable","=","1"));//账簿要求启用
      return QueryServiceHelper.query("gl_accountbook",
          "id,periodtype.id,curperiod.id,accounttable.id,bookstype.id bookstypeid,curperiod.enddate enddate,curperiod.begindate begindate",
          qFilters.toArray(new QFilter[0]));
    }

  }
  /**
   * Does the same as the list overload, for a single error record. It uses the same precedence of
   * template, bill and joined book messages.
   */
  private static void buildErrorReport(BuildSchemaErrorCode templateValiError, String billtype, Boolean eventClass,String buildType,String buildVoucherType) {
    IBuildVchReporter reporter = new BuildVchReporter();
    SourceBillInfo billInfo = new SourceBillInfo();
    billInfo.setEntityNumber(billtype);
    List<Long> sids = templateValiError.getBillIds();
    String billno = eventClass ? "number"
        : DapBuildVoucherCommonUtil.getBillNoFormBill(billtype);
    String selectcol = "id" + "," + billno;
    Map<Object,String> idAndNo = new HashMap<>(sids.size());
    try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.bos.ext.fi.ai.DapVoucherUtil", billtype,
        selectcol,
        new QFilter("id", "in", sids).toArray(), null)) {
      for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext(); ) {
        Row row = iterator.next();
        Object id = row.get("id");
        String no = row.getString(billno);
        idAndNo.put(id,no);
      }}
    Long templateid = templateValiError.getTemplateid();
    for(Long billid: sids) {
      String msg = templateValiError.getTemplateErrorMessage();
      if(msg == null) {
        msg = templateValiError.getBillErrorMessage().get(billid)!=null?templateValiError.getBillErrorMessage().get(billid).toString():msg;
      }
      if(msg == null) {
        Map<Long, Object> bookErrorMessage = templateValiError.getBookErrorMessage();
        if(!bookErrorMessage.isEmpty()) {
          List<String> messagecol = bookErrorMessage.entrySet().stream().map(v->v.getValue()!=null?v.getValue().toString():"").collect(Collectors.toList());
          msg = String.join(";", messagecol);
        }
      }
      if(msg == null) {
        continue;
      }
      reporter.AddErrorReport(null, billInfo, billid,idAndNo.get(billid), String.valueOf(templateid),
          VoucherCheckItem.Bill, VoucherErrLevel.Error, msg,buildType,buildVoucherType);
    }

    reporter.SaveReoprt("gl");
  }
	/**
	 * Handles one template against one known book. The date box and account table come from
	 * vchtemplateDataCache, not from fxml. There is no tempCache and no accounting-org check.
	 * Every bill date is read through the compiled date expression. Template, book and
	 * account-table errors are reported at once, and null is returned.
	 */
	public static BuildVchScheme buildScheme(DynamicObject vchtemplate, String billtype, SingleSplitAcctBook acctBook, Set<Long> billids,
			boolean multiDap, boolean ignoreTemplateUnique, String mergeCode, Long eventClass,
			String previewpageid, String buildType, String reoper, String buildVoucherType, boolean isBizGenGlVch,VchTemplateMainData vchtemplateDataCache) {
		BuildVchScheme scheme = new BuildVchScheme();
		scheme.setTransId(UUID.randomUUID().toString());
		Map<Long, DynamicObject> periodCache = new HashMap<Long, DynamicObject>();
		VchExpireDate.getNowByUserTimeZone();
		// Tells the report which bill-number column to use.
		Boolean ec = eventClass==0?false:true;
		Long temId = vchtemplate.getLong("id");
		BuildSchemaErrorCode bsErrorCode = new BuildSchemaErrorCode(temId, new ArrayList<Long>(billids));
		VchExpireDate vchDateBox = vchtemplateDataCache.getVchDateBox();
		if (vchDateBox == null) {
			String msg = ResManager.loadKDString("凭证模板设置的凭证日期为空,请检查凭证模板。", "AutoBuildVchSchemeHelper_2",
					"fi-ai-mservice");
			bsErrorCode.setTemplateErrorMessage(msg);
			buildErrorReport(bsErrorCode, billtype, ec, buildType, buildVoucherType);
			return null;
		}
		String vchDateSet = "";
		if (StringUtils.isNotBlank(vchDateBox)) {
			vchDateSet = vchDateBox.getExp();
		}
		ISingleTaskContext taskContext = new SingleTaskContext();
		if (eventClass == 0) {
			taskContext.setSrcEntityType(EntityMetadataCache.getDataEntityType(billtype));
		} else {
			taskContext.setSrcEntityType(AiEventMetaUtil.getEntityType(eventClass));
		}
		taskContext.setBuildVchContext(new BuildVchContext());
		taskContext.setBookInfo(new AcctBookInfo());
		VchDateComplier vchDateComplier = new VchDateComplier(taskContext, vchDateBox);
		List<QFilter> qFilters = new ArrayList<>();
		// The book must match both the given id and the given book type, otherwise it counts as
		// missing.
		qFilters.add(new QFilter("id", "=", acctBook.getBookID()));
		qFilters.add(new QFilter("bookstype", "=", acctBook.getBookTypeID()));
		DynamicObject bookData = QueryServiceHelper.queryOne("gl_accountbook",
				"id,periodtype.id,curperiod.id,accounttable.id,bookstype.id bookstypeid,curperiod.enddate enddate,curperiod.begindate begindate",
				qFilters.toArray(new QFilter[0]));
		if (bookData == null) {
			String msg = ResManager.loadKDString("核算主体没有设置核算体系。", "AutoBuildVchSchemeHelper_3", "fi-ai-mservice");
			bsErrorCode.setTemplateErrorMessage(msg);
			buildErrorReport(bsErrorCode, billtype, ec, buildType, buildVoucherType);
			return null;
		}
		// As in the other overload, 0 accepts any account table. A mismatch is stored as an error
		// of this book.
		if (vchtemplateDataCache.getAccountTableId() != 0
				&& vchtemplateDataCache.getAccountTableId() != bookData.getLong("accounttable.id")) {
			String msg = ResManager.loadKDString("凭证模板的科目表不是当前核算组织启用的科目表。", "AutoBuildVchSchemeHelper_4",
					"fi-ai-mservice");
			bsErrorCode.getBookErrorMessage().put(acctBook.getBookID(), msg);
			buildErrorReport(bsErrorCode, billtype, ec, buildType, buildVoucherType);
			return null;
		}
		long periodTypeID = bookData.getLong("periodtype.id");
		Date lastDate = null;
		Date begindate = bookData.getDate("begindate");
		taskContext.getBookInfo().setCurrentPeriodBeginDate(begindate);

		lastDate = bookData.getDate("enddate");
		taskContext.getBookInfo().setCurrentPeriodEndDate(lastDate);
		// The event selector aliases number as billno.
		String billno = eventClass != 0 ? "number billno"
				: DapBuildVoucherCommonUtil.getBillNoFormBill(billtype);
		String selector = billno + "," + vchDateComplier.getSelectedSourceEntity().getSelectString();
		// Splits the ids into lists of at most 500, which matches the batch size of the other
		// overload.
		List<List<Long>> splitbatch = kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil.splitbatch(
				new ArrayList<Long>(billids), 500);

		for (List<Long> midids : splitbatch) {
			// errids minus the ids left after the pre-check gives the bills already generated
			// under all operations.
			Set<Long> errids = new HashSet<>(midids);
			Set<Long> ids = new HashSet<>(midids);
			DapWriteAndBlackOpSetUtil.preCheckBillidsToReoper(ids, reoper, billtype, bookData.getLong("bookstypeid"));
			errids.removeAll(ids);
			String opermsg = ResManager.loadKDString("对应的单据在全部操作下均已经生成凭证。", "AutoBuildVchSchemeHelper_15",
					"fi-ai-mservice");
			errids.stream().forEach(v -> {
				bsErrorCode.getBillErrorMessage().put(v, opermsg);
			});
			DynamicObjectCollection bills;
			if (eventClass == 0) {
				bills = QueryServiceHelper.query(billtype, selector, new QFilter[] { new QFilter("id", "in", ids) });
			} else {
				bills = DataSourceFactory.getDataSource().getEventObjectCollection(eventClass, ids, selector);
			}

			vchDateComplier.buildSourceRowPropsDictory(bills.getDynamicObjectType());

			for (DynamicObject bill : bills) {
				Date bookDate = null;
				Long billid = bill.getLong("id");

				Map<String, DynamicProperty> fldProperties = vchDateComplier.getSelectedSourceEntity().getFldProperties();
				bookDate = vchDateComplier.getDateGetHandler().GetVchFldValue(fldProperties, bill, null);
				// A null date is a bill error unless this is a preview build, which falls back to
				// the current time.
				if (null == bookDate) {
					if (StringUtils.isEmpty(previewpageid)) {
						String msg = String.format(
								ResManager.loadKDString("获取记账日期为空，请检查凭证模板“%s”[记账日期]配置及对应单据数据。",
										"AutoBuildVchSchemeHelper_5", "fi-ai-mservice"),
								vchtemplate.getString("name"));
						bsErrorCode.getBillErrorMessage().put(billid, msg);
						continue;
					} else {
						bookDate = new Date();
					}
				}

				// Bills are grouped by book and cached period with inclusive bounds, the same as
				// in the other overload.
				boolean existBook = false;
				for (SelectedAcctBook book : scheme.getSelectedBooks()) {
					if (book.getBookId() != bookData.getLong("id")) {
						continue;
					}
					DynamicObject period = periodCache.get(book.getPeriodId());
					if (bookDate.compareTo(period.getDate("begindate")) >= 0
							&& bookDate.compareTo(period.getDate("enddate")) <= 0) {
						book.getSelectedSourceBills().get(0).getBillIds().add(bill.getLong("id"));
						Deque<Long> templateIds = book.getSelectedSourceBills().get(0)
								.getTemplateIds();
						if (!templateIds.contains(vchtemplate.getLong("id"))) {
							templateIds.add(vchtemplate.getLong("id"));
						}
						existBook = true;
						break;
					}
				}
				if (!existBook) {
					// A missing period is a bill error. A found period is cached before the new
					// book entry is added.
					DynamicObject period = PeriodUtil.getPeriodByDate(bookDate, periodTypeID,
							bookData.getLong("curperiod.id"));
					if (null == period) {
						String msg = String.format(ResManager.loadKDString("根据日期[%s]获取对应期间类型的会计期间出错",
								"AutoBuildVchSchemeHelper_8", "fi-ai-mservice"), bookDate);
						bsErrorCode.getBillErrorMessage().put(billid, msg);
						continue;
					}
					periodCache.put(period.getLong("id"), period);
					SelectedAcctBook sAcctBook = new SelectedAcctBook();
					sAcctBook.setBizOrgId(acctBook.getBizOrgID());
					sAcctBook.setBookId(bookData.getLong("id"));
					sAcctBook.setPeriodId(period.getLong("id"));
					sAcctBook.setCoverGLVoucher(false);
					sAcctBook.setBuildVoucherType(BuildVoucherType.BizAndGLVoucher);
					// Same type rules as before: isBizGenGlVch gives OnlyGLVoucher, and "1"
					// overrides it with OnlyBizVoucher.
					if (isBizGenGlVch) {
						sAcctBook.setBuildVoucherType(BuildVoucherType.OnlyGLVoucher);

					}
					// 1-业务 2-总账
					if ("1".equals(buildVoucherType)) {
						sAcctBook.setBuildVoucherType(BuildVoucherType.OnlyBizVoucher);

					} else if ("2".equals(buildVoucherType)) {
						// 默认就是总账凭证
					}
					SelectedSourceBill sourceBill = new SelectedSourceBill();
					sourceBill.setEntityNumber(billtype);
					sourceBill.getBillIds().add(billid);
					sourceBill.setUnionType(GLVoucherUnionType.Single);
					sourceBill.setUnionFields(null);
					sourceBill.setMultiDap(multiDap);
					sourceBill.setIgnoreTemplateUnique(ignoreTemplateUnique);
					sourceBill.setMergeCode(mergeCode);
					sourceBill.getTemplateIds().add(vchtemplate.getLong("id"));
					sAcctBook.getSelectedSourceBills().add(sourceBill);
					scheme.getSelectedBooks().add(sAcctBook);
				}
			}
		}

		// Unlike the multi-template overload, bill errors are reported even when the scheme is
		// still returned.
		if(!bsErrorCode.getBillErrorMessage().isEmpty()) {
			buildErrorReport(bsErrorCode, billtype, ec, buildType, buildVoucherType);
		}
		// If every bill failed, nothing was selected and the result is null.
		if (scheme.getSelectedBooks().size() == 0) {
			return null;
		}
		return scheme;
	}
}
