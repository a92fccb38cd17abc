/*
 * Previews the voucher a template would produce by finding source records of the template's source
 * entity within the template's organization scope and running that entity's preview operation on
 * them in batches. The scope is the creating org plus the business orgs the accounting system maps
 * to it, OR-ed over each org field the DAP config lists. Event classes are redirected to the event
 * entity and narrowed to the template's event class. Operation output is read from the "gl" app
 * cache keyed by page id to open a preview form; otherwise errors are shown prefixed with bill
 * numbers.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.OpFieldValueReader;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.dap.DapConfig;

/**
 * Description: 模板预览功能的公共类
 */
public class VchTempletePreVoucher {


    /**
     * 模板预览
     * @param view 当前界面view
     * @param tempId 模板id
     */
    public static void preViewVoucher(IFormView view, String tempId) {

        IDataModel model = view.getModel();
        Object entityName = model.getValue("fsourcebill_id");
        List<Object> pks = null;
        if ("ai_eventclass".equals(entityName)) {
            entityName = "ai_event";
            pks = getEventInfo(model, entityName);
        } else {
            pks = getSourceInfo(model, entityName);
        }

        // An empty key list also covers a missing org filter, because getSourceInfo then returns
        // an empty list.
        if (pks == null || ((pks != null && pks.size() == 0))) {
            view.showTipNotification(ResManager.loadKDString("单据没有符合条件数据，无法预览！", "VchTempletePreVoucher_0", "fi-ai-formplugin", new Object[0]));
            return;
        }
        OperateOption create = OperateOption.create();
        // The page id goes to the operation and also forms the app cache keys read below.
        create.setVariableValue("previewpageid", view.getPageId());

        // Only entities with an operation of type previewvoucher can be previewed; its key is
        // looked up from metadata.
        String preKey = getPreVoucherKey(entityName + "");
        if (StringUtils.isBlank(preKey)) {
            view.showTipNotification(ResManager.loadKDString("单据上不存在预览操作！请先配置", "VchTempletePreVoucher_1", "fi-ai-formplugin", new Object[0]));
            return;
        }
        OperationResult executeOperate = null;
        //每次从集合筛选500单据
        Set<Object> sourceIds = new HashSet<>(512);
        //数量
        int index = 0;
        //指定模板id
        List<Object> ids = new ArrayList<>(1);
        ids.add(tempId);
        // Keys are sent in batches of at most 500, and a batch runs when it reaches 500 or the
        // last key is added, e.g. 1200 keys run as 500, 500 and 200. The loop stops at the first
        // successful batch, and a failed batch is cleared before the next one fills.
        for (Object pk : pks) {
            sourceIds.add(pk);
            index = index + 1;
            if (sourceIds.size() >= 500 || index == pks.size()) {
                Map<Object, List<Object>> map = new HashMap<>(1);
                // The template map has one entry, keyed by the batch's last key, pointing to the
                // single template id.
                map.put(pk, ids);
                create.setVariableValue("tempId", SerializationUtils.toJsonString(map));
                create.setVariableValue("multidap", "true");//多组织单据
                create.setVariableValue("ignoretemplateunique", "true"); //适配多模板
                create.setVariableValue("vchtemplateprevoucher", "true"); //区分预览入口
                executeOperate = OperationServiceHelper.executeOperate(preKey, entityName + "", sourceIds.toArray(), create);
                if (executeOperate.isSuccess()) {
                    break;
                }
                sourceIds.clear();
            }
        }
        IAppCache cache = AppCache.get("gl");
        // executeOperate holds the result of the last batch that ran.
        if (executeOperate != null && executeOperate.isSuccess()) {
            String string = cache.get("accSys_" + view.getPageId() + "_perviewvoucher", String.class);
            String entityname = cache.get("accSys_" + view.getPageId() + "_entityname", String.class);
            String billIdStr = cache.get("accSys_" + view.getPageId() + "_billid", String.class);

            // With no voucher text in the cache, nothing is shown even though the operation
            // succeeded.
            if (StringUtils.isNotBlank(string)) {
                FormShowParameter form = new FormShowParameter();
                form.setFormId("ai_previewvoucher");
                form.setCustomParam("voucher", string);
                form.setCustomParam("tempId", tempId);
                form.setCustomParam("billId", billIdStr);
                form.setCustomParam("entityname", entityname);
                form.setCustomParam("vchtemplateprevoucher", "true"); //区分预览入口
                form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                form.setStatus(OperationStatus.VIEW);
                view.showForm(form);
            }
        } else if (executeOperate != null && executeOperate.getAllErrorOrValidateInfo().size() > 0) {
            OpFieldValueReader fieldValueReader = OpFieldValueReader.get(view);
            List<OperateErrorInfo> errors = executeOperate.getAllErrorInfo();
            for (OperateErrorInfo error : errors) {
                // Each error message is prefixed with the bill number and ": " when a bill number
                // can be read, e.g. "X001: message".
                String billNo = fieldValueReader.getBillNo(error.getPkValue());
                if (billNo == null) {
                    billNo = "";
                } else {
                    billNo = billNo + ": ";
                }
                error.setMessage(billNo + error.getMessage());
            }
            view.showOperationResult(executeOperate, ResManager.loadKDString("生成凭证", "VchTempletePreVoucher_2", "fi-ai-formplugin", new Object[0]));
        }
        // The voucher entry is removed from the app cache whatever the outcome.
        cache.remove("accSys_" + view.getPageId() + "_perviewvoucher");
    }

    /**
     * Returns the business orgs of every accounting-system entry whose accounting org equals the
     * given org; duplicates collapse in the set.
     */
    private static Set<Object> getAcctOrgsFromAccountingSys(Object bizOrgID) {

        String selectFields = "id,bizorgentry.bizorg bizorg,bizorgentry.bizacctorg bizacctorg";
        QFilter orgqf = new QFilter("bizorgentry.bizacctorg", QCP.equals, bizOrgID);
        DynamicObjectCollection bizColl = QueryServiceHelper.query("bd_accountingsys", selectFields, new QFilter[]{orgqf});
        return bizColl.stream().map(e -> e.get("bizorg")).collect(Collectors.toSet());
    }

    private static List<Object> getSourceInfo(IDataModel model, Object entityName) {
        DapConfig cg = DapCache.getDapConfigCache(entityName.toString());
        QFilter qFilter = getQFilterInfo(model, cg, entityName);
        if (null != qFilter) {
            // At most 100000 primary keys are read.
            return QueryServiceHelper.queryPrimaryKeys(entityName + "", qFilter.toArray(),null, 100000);
        }
        return new ArrayList<>(1);
    }

    /**
     * Returns the key of the last operation of type previewvoucher, or an empty string when the
     * entity has none.
     */
    private static String getPreVoucherKey(String entityname) {
        List<Map<String, Object>> opts = EntityMetadataCache.getDataEntityOperate(entityname);
        String genVoucherOptName = "";
        for (Map<String, Object> opt : opts) {
            String optKey = (String) opt.get("type");
            if (optKey.equalsIgnoreCase("previewvoucher")) {
                genVoucherOptName = (String) opt.get("key");
            }
        }
        return genVoucherOptName;
    }

    private static List<Object> getEventInfo(IDataModel model, Object entityName) {
        DapConfig cg = DapCache.getDapConfigCache("ai_eventclass");
        QFilter orgQF = getQFilterInfo(model, cg, entityName);
        if (orgQF != null) {
            // The event-class condition is added to the org filter, or used alone when the DAP
            // config lists no org fields.
            orgQF.and(new QFilter("eventclass", QCP.equals, model.getValue("eventclass_id")));
        } else {
            orgQF = new QFilter("eventclass", QCP.equals, model.getValue("eventclass_id"));
        }
        return QueryServiceHelper.queryPrimaryKeys("ai_event",orgQF.toArray() , null, 100000);
    }

    /**
     * Builds "field in S" for each configured org field joined by OR, with S the creating org plus
     * its mapped business orgs, e.g. fields org and bizorg give org in S or bizorg in S; returns
     * null when there are no org fields.
     */
    private static QFilter getQFilterInfo(IDataModel model, DapConfig cg, Object entityName) {
        Object org = model.getValue("createorg_id");
        Set<Object> orgIds = getAcctOrgsFromAccountingSys(org);
        orgIds.add(org);
        List<String> orgFields = cg.getBizOrgFields();
        QFilter orgQF = null;
        for (int i = 0; i < orgFields.size(); i++) {
            if (orgQF == null) {
                orgQF = new QFilter(orgFields.get(i), QCP.in, orgIds);
            } else {
                orgQF.or(new QFilter(orgFields.get(i), QCP.in, orgIds));
            }
        }
        return orgQF;
    }
}
