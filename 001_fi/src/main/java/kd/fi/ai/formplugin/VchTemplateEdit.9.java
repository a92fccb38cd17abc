package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplAccount;
import kd.fi.ai.VchTplAcctItemMap;
import kd.fi.ai.VchTplAccts;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.accsys.AccountBookInfo;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.util.EntityFieldUtil;

/**
 * Voucher template edit form plugin: opens the condition, account and assistant
 * setting forms, receives the data scope result, and rebuilds the assistant types
 * of the accounts.
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {


  /**
   * 打开条件设置界面
   *
   * @param entity 分录Key
   * @param srcControl 条件字段
   * @param fieldNodes
   */
  private void showConditionForm(String entity, String srcControl, String fieldNodes) {

    // Condition setting form. When entity is null the expression is on the header and uses cache
    // slot -3; otherwise it uses the current row index of that entry. This keeps the header
    // condition apart from row data, since row indices are never negative.
    FormShowParameter showParameter = getFormShowParameter();
    showParameter.setFormId("ai_condition");
    String conditionStr;


    String cacheKey;

    // 展开后，加载已保存数据
    if (entity != null) {// 分录表达式控件
      int index = this.getModel().getEntryCurrentRowIndex(entity);
      conditionStr = (String) this.getModel().getValue(srcControl, index);

      cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", index);
      String id = getCurrentryRowEntityName(index);
      String build = readSourceBill();
      String event = this.getPageCache().get("event");
      // The row's own entity name is used when it is set and differs from the template source
      // bill. Otherwise the form is built on the source bill.
      if (!StringUtils.isBlank(id) && !id.equals(build)) {
        setShowParameter(showParameter, event, id, null);
      } else {
        setShowParameter(showParameter, event, build, null);
      }


    } else {// 条件表达式
      conditionStr = (String) this.getModel().getValue(srcControl);
      cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", -3);

      String build = readSourceBill();
      String event = this.getPageCache().get("event");
      setShowParameter(showParameter, event, build, null);
    }

    // Passes the data cached for this row or the header, so the form can restore what was set
    // before.
    showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
    showParameter.setCustomParam("ai_button_key", "ai_condition-" + srcControl);
    showParameter.getCustomParams().put("formula", conditionStr);

    // 获取表单关联的XML，并定制化
    customiseXML(getPageCache(), showParameter);
    // The action id is the source control, so the close callback can tell which field the result
    // belongs to.
    showParameter.setCloseCallBack(new CloseCallBack(this, srcControl));
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    getView().showForm(showParameter);
  }

  /**
   * 接受数据范围设置界面返回的数据
   *
   * @param closedEvent
   * @param srcEntry
   * @param srcControl
   * @param descControl
   */
  private void receiveDataScopeSet(ClosedCallBackEvent closedEvent, String srcEntry, String srcControl, String descControl) {

    // 界面关闭时，空指针校验
    if (closedEvent.getReturnData() != null) {
      // If the form closes without return data, the current values stay as they are.
      String retDataStr = (String) closedEvent.getReturnData();

      // The row is read when the form closes. The form is modal, so the current row is still the
      // one it was opened for.
      int index = this.getModel().getEntryCurrentRowIndex(srcEntry);

      // 数据范围为空，则将其余字段清空
      if (StringUtils.isBlank(retDataStr)) {
        // A blank result clears both the stored expression and its description.
        this.getModel().setValue(srcControl, "", index);
        this.getModel().setValue(descControl, "", index);

      } else {
        VchReturnData retData = (VchReturnData) SerializationUtils
            .fromJsonString(retDataStr, VchReturnData.class);

        VchTplExpression retExp = (VchTplExpression) SerializationUtils
            .fromJsonString(retData.getDataStr(), VchTplExpression.class);

        String cacheName = CacheKey.getKey("ai_vchtemplatecachekey", index);
        this.getModel().setValue(srcControl, retData.getDataStr(), index);
        // The description falls back to the translated expression text when it is blank.
        String descStr = retExp.getDescription().toString();
        if (StringUtils.isBlank(descStr)) {
          descStr = retExp.getExprTran();
        }
        List<SimpleFilterRow> retrows = retExp.getFilterCondition().getFilterRow();
        // With no filter rows the cached entry for this row is cleared. Otherwise it is stored, so
        // the next open shows the same scope.
        if (retrows == null || retrows.isEmpty()) {
          EntityFieldUtil.clearPageCache(getPageCache(), cacheName, retData);
        } else {
          EntityFieldUtil.putPageCache(getPageCache(), cacheName, retData);
        }
        this.getModel().setValue(descControl, descStr, index);
      }
    }
  }

  /**
   * 显示设置科目界面
   */
  private void showAcctsSetForm() {

    FormShowParameter showParameter = getFormShowParameter();
    showParameter.setFormId("ai_vchacct");
    showParameter.getOpenStyle().setShowType(ShowType.Modal);

    // 取当前行数据
    int index = this.getModel().getEntryCurrentRowIndex("vchentry");

    String tplAccts = (String) this.getModel().getValue("faccounts", index);
    tplAccts = (String) this.getModel().getValue("faccounts", index);
    // 科目
    showParameter.setCustomParam("vchaccounts", tplAccts);

    // 核算组织
    Long createOrgId = getCreateOrgId();
    // The org id is kept in the page cache as a string and is also passed to the form as a Long.
    this.getPageCache().put("orgid", createOrgId.toString());

    showParameter.setCustomParam("orgid", createOrgId);
    // 账簿类型
    long bookTypeId = 0L;
    showParameter.setCustomParam("booktypeid", bookTypeId);
    // 定义来源
    boolean isEvent = (Boolean) this.getModel().getValue("isevent");
    // The source object is the event class when isevent is set, else the source bill. The chosen
    // field must be filled, because its primary key is read directly.
    if (isEvent) {
      showParameter.setCustomParam("obj",
          ((DynamicObject) this.getModel().getValue("eventclass")).getPkValue().toString());
    } else {
      showParameter.setCustomParam("obj",
          ((DynamicObject) this.getModel().getValue("fsourcebill")).getPkValue().toString());
    }
    showParameter.setCustomParam("isevent", isEvent);

    // The account table comes from the template first. If there is none, it comes from the book
    // the accounting system returns for the create org with book type 0.
    long acctTabID = getAcctTableId();
    if (acctTabID == 0) {
      AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(createOrgId, bookTypeId);
      if (bookInfo != null) {
        acctTabID = bookInfo.getAccountTableId();
      }
      if (acctTabID == 0) {
        // Collects the account table ids of every account book of the create org.
        DynamicObjectCollection dyns = QueryServiceHelper.query("gl_accountbook",
            "accounttable.id id", new QFilter("org", "=", createOrgId).toArray());
        List<Long> list = new ArrayList<Long>();
        for (DynamicObject dyn : dyns) {
          list.add(dyn.getLong("id"));
        }
        showParameter.setCustomParam("accttablelist",
            SerializationUtils.toJsonString(list));
      }
    }
    // The account form opens only with a nonzero account table. Otherwise a tip asks the user to
    // choose one.
    if (acctTabID == 0) {
      getView()
          .showTipNotification(ResManager.loadKDString("请先选择科目表。", "VchTemplateEdit_25", "fi-ai-formplugin", new Object[0]));
      return;
    }
    showParameter.setCustomParam("accttableid", acctTabID);

    String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", index);
    showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
    showParameter.setCustomParam("ai_button_key", "ai_vchacct-faccountdesc");
    showParameter.setCustomParam("ai_row_index", index);// 父单据行号 处理多表体，和多行的数据
    showParameter.setCustomParam("treenodes", getFieldBySrcType("fdcvalue"));// 树时间缓存节点

    String build = readSourceBill();
    String id = getCurrentryRowEntityName(index);
    String event = this.getPageCache().get("event");
    // The event is consumed here and removed from the page cache, so only this form receives it.
    if (StringUtils.isNotBlank(event)) {
      showParameter.setCustomParam("event", event);
      this.getPageCache().remove("event");
    }
    // Same choice as the condition form: the row's entity name wins over the source bill when it
    // differs.
    if (!StringUtils.isBlank(id) && !id.equals(build)) {
      showParameter.setCustomParam("build", id);
    } else {
      showParameter.setCustomParam("build", build);
    }

    // Separate action ids ("faccountdesc", "fasstdesc") let the close callback tell the account
    // form from the assistant form.
    CloseCallBack callBack = new CloseCallBack(VchTemplateEdit.this, "faccountdesc");
    showParameter.setCloseCallBack(callBack);

    VchTemplateEdit.this.getView().showForm(showParameter);
  }

  /**
   * 打开辅助项界面
   */
  private void showAsstsSetForm() {

    FormShowParameter showParameter = getFormShowParameter();
    showParameter.setFormId("ai_vchasst");
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    int index = this.getModel().getEntryCurrentRowIndex("vchentry");
    String tplAccts = (String) this.getModel().getValue("faccounts", index);
    String tplAcctdesc = (String) this.getModel().getValue("faccountdesc", index);
    // A blank account description means no account has been set. The method stops here, before
    // faccounts is parsed.
    if (StringUtils.isBlank(tplAcctdesc)) {
      getView().showMessage(ResManager.loadKDString("请先设置科目。", "VchTemplateEdit_25", "fi-ai-formplugin", new Object[0]));
      return;
    }
    VchTplAccts vchTempAccts = (VchTplAccts) SerializationUtils.fromJsonString(tplAccts, VchTplAccts.class);

    String asst = (String) this.getModel().getValue("fassts", index);
    VchTplAsst assts = null;
    if (StringUtils.isBlank(asst)) {
      assts = new VchTplAsst();
    } else {
      assts = (VchTplAsst) SerializationUtils.fromJsonString(asst, VchTplAsst.class);

    }
    // Assistant types the account carries are merged into assts before it is serialized, so the
    // form opens with every type of the account.
    updateAsstFromAcct(vchTempAccts, assts);

    showParameter.setCustomParam("sourcetype", vchTempAccts.getSourcetype());
    showParameter.setCustomParam("vchassts", SerializationUtils.toJsonString(assts));// 辅助项
    showParameter.setCustomParam("accttype", vchTempAccts.getSourcetype());
    // 辅助项类别ID 多条件情况
    showParameter.setCustomParam("origin", SerializationUtils.toJsonString(updateAsstTypeId(vchTempAccts, "0")));

    String build = readSourceBill();
    String id = getCurrentryRowEntityName(index);
    String event = this.getPageCache().get("event");
    if (StringUtils.isNotBlank(event)) {
      showParameter.setCustomParam("event", event);
      this.getPageCache().remove("event");
    }
    if (!StringUtils.isBlank(id) && !id.equals(build)) {
      showParameter.setCustomParam("build", id);
    } else {
      showParameter.setCustomParam("build", build);
    }
    DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
    if (createorg != null) {
      showParameter.setCustomParam("orgid", createorg.getPkValue());
    }

    // 取当前辅助项视图模型中的缓存数据
    String cacheKey = CacheKey.getKey("ai_vchtemplatecachekey", index);
    showParameter.setCustomParam("ai_vchtemplatecachekey", getPageCache().get(cacheKey));
    showParameter.setCustomParam("ai_button_key", "ai_vchasst-fasstdesc");

    showParameter.getCustomParams().put("treenodes", getFieldBySrcType("fdcvalue"));

    CloseCallBack callBack = new CloseCallBack(VchTemplateEdit.this, "fasstdesc");
    showParameter.setCloseCallBack(callBack);

    VchTemplateEdit.this.getView().showForm(showParameter);
  }

  /**
   * 根据科目更新辅助项
   *
   * @param vchTempAccts
   * @param assts
   */
  private void updateAsstFromAcct(VchTplAccts vchTempAccts, VchTplAsst assts) {
    String sourceType = vchTempAccts.getSourcetype();
    Set<String> allAsstTypeID = new HashSet<String>();

    String handInput = vchTempAccts.getHandinput();
    // For "fix" the account is a constant. A handinput of "1" means the number was typed by hand;
    // otherwise constid holds the account id.
    if ("fix".equalsIgnoreCase(sourceType)) {
      // 非手工输入，按科目ID查询对应的辅助项类型
      if (!"1".equals(handInput)) {
        Long acctID = vchTempAccts.getConstid();
        DynamicObject acct = null;
        try {
          acct = BusinessDataServiceHelper.loadSingle(acctID, "bd_accountview",
              "id,checkitementry.id,checkitementry.asstactitem");
        } catch (Exception ex) {
          // Any load failure is turned into a business exception with a user-facing message.
          throw new KDBizException(ResManager.loadKDString("根据科目ID查询科目出错，请检查科目配置",
              "VchTemplateEdit_26", "fi-ai-formplugin", new Object[0]));
        }
        DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
        for (DynamicObject assitem : checkitementry) {
          DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
          if (asstactitem != null) {
            allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
          }
        }
      }
      // 手工输入，科目有重名情况
      else {
        String accoutNumber = vchTempAccts.getAcctNumber();
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("number", "=", accoutNumber));
        // A typed number can match several accounts. All leaf accounts with that number are loaded
        // and their assistant types are unioned.
        filters.add(new QFilter("isleaf", "=", Boolean.TRUE));

        DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountview",
            "id,checkitementry.id,checkitementry.asstactitem", filters.toArray(new QFilter[0]));
        for (DynamicObject acct : accts) {
          DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
          for (DynamicObject assitem : checkitementry) {
            DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
            if (asstactitem != null) {
              allAsstTypeID.add(asstactitem.getString("id"));
            }
          }
        }
      }
    } else if ("mapping".equalsIgnoreCase(sourceType)) {
      Long mappingID = vchTempAccts.getMappingid();
      DynamicObject mapping = BusinessDataServiceHelper.loadSingle(mappingID, "ai_accountmaptype",
          "id,entryentity.id,entryentity.accfield");
      DynamicObjectCollection entryentity = mapping.getDynamicObjectCollection("entryentity");
      Set<Object> accIds = new HashSet<Object>();
      for (DynamicObject mapEntry : entryentity) {
        DynamicObject acct = mapEntry.getDynamicObject("accfield");
        if (acct == null) {
          continue;
        }
        // Master ids are collected, so the base data filter of the create org picks the account
        // version visible to that org. createorg must be set.
        accIds.add(acct.get("masterid"));
      }
      QFilter qf = new QFilter("masterid", "in", accIds);
      DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
      qf.and(
          BaseDataServiceHelper.getBaseDataFilter("bd_accountview", createorg.getLong("id")));
      DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountview",
          "id,checkitementry.id,checkitementry.asstactitem", qf.toArray());
      if (accts != null && accts.length > 0) {
        for (DynamicObject acct : accts) {
          DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
          for (DynamicObject assitem : checkitementry) {
            DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
            if (asstactitem != null) {
              allAsstTypeID.add(Long.toString(asstactitem.getLong("id")));
            }
          }
        }
      }
    } else if ("conditionexp".equalsIgnoreCase(sourceType)) {
      // For a condition expression the set is replaced by the account types minus the types marked
      // as newly added on the form.
      allAsstTypeID = updateAsstTypeId(vchTempAccts, handInput);

    }

    // 辅助项设置；exp公式,需要辅助项纬度自己填
    if (!"exp".equalsIgnoreCase(sourceType)) {
      boolean itemMapDeleteFlag = false;
      List<AbstractVchTplItemMap> acctItemMap = assts.getItemClassMaps();
      Iterator<AbstractVchTplItemMap> acctItemMapIt = acctItemMap.iterator();
      while (acctItemMapIt.hasNext()) {
        AbstractVchTplItemMap x = acctItemMapIt.next();
        if (!allAsstTypeID.contains(x.getItemClass())) {
          // TODO 找到被删除的科目维度，影响的其它数据待处理
        }
      }
      // 补充当前科目有、但辅助项中尚无的辅助项类别
      Set<String> currentItemIDs = assts.getAllItemID();
      // Only types missing from assts are appended; existing maps are kept. allAsstTypeID is a
      // set, so each type is added at most once.
      for (String acctItemID : allAsstTypeID) {
        if (!currentItemIDs.contains(acctItemID)) {
          VchTplAcctItemMap itemMap = new VchTplAcctItemMap();
          itemMap.setItemClass(acctItemID);
          assts.getItemClassMaps().add(itemMap);
        }
      }
      if (itemMapDeleteFlag) {
        Set<String> allFactorEntitys = new HashSet<String>();
        for (AbstractVchTplItemMap itemMap : acctItemMap) {
          if (itemMap.getAsstDimMapID() != 0) {
            DynamicObject asstDimMap = BusinessDataServiceHelper.loadSingle(Long.valueOf(itemMap.getAsstDimMapID()),
                "ai_asstdimmaptype", "id,fieldmapentry.entityid");
            DynamicObjectCollection mapentry = asstDimMap.getDynamicObjectCollection("fieldmapentry");
            for (DynamicObject map : mapentry) {
              allFactorEntitys.add(map.getString("entityid"));
            }
          }
        }
        List<VchTplAsstDimFactorSource> asstFactors = assts.getAsstFactors();
        Iterator<VchTplAsstDimFactorSource> asstFactorsIt = asstFactors.iterator();
        while (asstFactorsIt.hasNext()) {
          VchTplAsstDimFactorSource x = asstFactorsIt.next();
          if (!allFactorEntitys.contains(x.getFactorKey())) {
            asstFactorsIt.remove();
          }
        }
      }
    }
  }

  /**
   * 辅助项更新（多条件情况）
   *
   * @param vchTempAccts 科目分录
   * @param handInput 是否需要考虑手工输入情况
   * @return 科目上的辅助类别，去掉新增的辅助类别
   */
  private Set<String> updateAsstTypeId(VchTplAccts vchTempAccts, String handInput) {

    // asstTypeIdsAll collects the item classes flagged as new-add in fassts. These are removed
    // from the result.
    Set<String> asstTypeIdsAll = new HashSet<String>();
    Set<String> asstTypeIds = new HashSet<String>();

    Set<String> accoutNumbers = new HashSet<String>();
    List<QFilter> filters = new ArrayList<QFilter>();
    Set<Long> accountIds = new HashSet<Long>();
    List<VchTplAccount> vchTplAccounts = vchTempAccts.getVchTplAcccounts().getItems();
    // With handinput "1" accounts are matched by number; otherwise by id. showAsstsSetForm passes
    // "0", so it always matches by id.
    if ("1".equals(handInput)) {
      for (VchTplAccount vchTplAccount : vchTplAccounts) {
        accoutNumbers.add(vchTplAccount.getAccountNumber());
      }
      filters.add(new QFilter("number", "in", accoutNumbers));
    } else {
      for (VchTplAccount vchTplAccount : vchTplAccounts) {
        accountIds.add(vchTplAccount.getAccountid());
      }
      filters.add(new QFilter("id", "in", accountIds));
    }
    // Only leaf accounts count, in both match modes.
    filters.add(new QFilter("isleaf", "=", Boolean.TRUE));

    DynamicObject[] accts = BusinessDataServiceHelper.load("bd_accountview",
        "id,checkitementry.id,checkitementry.asstactitem,masterid", filters.toArray(new QFilter[0]));

    // 表单上已新增的辅助项类别
    String asst = (String) this.getModel().getValue("fassts");
    // fassts is read here without a row index.
    if (StringUtils.isNotBlank(asst)) {
      VchTplAsst vchTplAsst = (VchTplAsst) SerializationUtils.fromJsonString(asst, VchTplAsst.class);
      List<AbstractVchTplItemMap> list = vchTplAsst.getItemClassMaps();
      if (vchTplAsst != null && list.size() > 0) {
        for (int i = 0; i < list.size(); i++) {
          if (list.get(i).isNewAdd()) {
            asstTypeIdsAll.add(list.get(i).getItemClass());
          }
        }
      }
    }
    for (DynamicObject acct : accts) {
      DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
      for (DynamicObject assitem : checkitementry) {
        DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
        if (asstactitem != null) {

          asstTypeIds.add(Long.toString(asstactitem.getLong("id")));
        }
      }
    }
    Set<String> result = new HashSet<String>();
    result.addAll(asstTypeIds);
    // Example: the accounts carry types {"1","2","3"} and the form has "2" marked new-add. The
    // result is {"1","3"}.
    result.removeAll(asstTypeIdsAll);
    return result;
  }
}
