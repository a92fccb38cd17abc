/*
 * Turns each operation business rule of type OnTimeGenerateVoucher into a business event plus an
 * event subscription in the wfs database. upgrade() reads each rule's bill id and operation key
 * from sys.meta. It skips rows whose bill and operation have no enabled voucher template with
 * fbuildvchgen set. For the rest it reuses an existing event numbered "bill.operation" or
 * allocates a new one, and collects parameter rows for four insert batches and for the rule
 * deletions. insertEvent writes the event, event language, subscription and subscription language
 * rows in one new transaction, then deletes the collected rules in a second new transaction.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 凭证模板升级服务，把实时生成凭证的操作业务规则升级成为业务事件及事件订阅
 */

public class VchTemplateBuildWayUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog("kd.fi.ai.upgradeservice" + '.' + "VchTemplateBuildWayUpgradeService");

    /**
     * Separator used to build event numbers, subscription numbers and display names, e.g. bill
     * "bill1" and operation "save" give "bill1.save".
     */
    private static final char DEMOT = '.';

    /**
     * 升级前程序，{@link UpgradeResult#setSuccess}为true则为执行成功，否则为执行失败
     * @param ver 版本号
     * @param iteration 升级迭代名称
     * @param dbKey 数据库标识
     * @param sqlFileName 文件名
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult( String ver, String iteration, String dbKey, String sqlFileName ) {
        log.info("class VchTemplateBuildWayUpgradeService Execute starting...");
        UpgradeResult result = new UpgradeResult();
        // Any exception from upgrade(), including the one insertEvent rethrows after rolling back,
        // becomes success=false with its message and is not propagated to the caller.
        try {
            upgrade();
            result.setSuccess(true);
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
        }
        log.info("class VchTemplateBuildWayUpgradeService Execute end...");
        return result;
    }

    /**
     * 把操作业务规则数据，升级到业务事件表。
     * @throws Exception 异常
     */
    public void upgrade() throws Exception {
        DBRoute meta = DBRoute.of("sys.meta");
        // The join returns one row per rule entry, so a rule set with several operation entries
        // yields several rows sharing the same fid, each processed on its own.
        String sql = "select a.fid,a.fobjecttypeid,t.foperationkey "
                + "from t_meta_opbizruleset a, t_meta_opbizrulesetentry t where a.fid = t.fid "
                + "and a.fopbizrule = 'OnTimeGenerateVoucher'";
        DataSet rulesets = DB.queryDataSet(VchTemplateBuildWayUpgradeService.class.getName(), meta, sql);

        List<Object[]> paramsList = new ArrayList<>();
        List<Object[]> eventparams = new ArrayList<>();
        List<Object[]> eventZhparams = new ArrayList<>();
        List<Object[]> eventSubparams = new ArrayList<>();
        List<Object[]> eventSubZhparams = new ArrayList<>();

        //遍历升级
        for (Row row : rulesets) {

            // The rule id is collected before the template check below, so rows skipped for
            // lacking an enabled template still have their rule deleted in insertEvent.
            paramsList.add(new Object[]{row.getLong("fid")});

            //单据标识
            String objecttypeId = row.getString("fobjecttypeid");
            //操作标识
            String operationKey = row.getString("foperationkey");
            //业务事件number优化改为 单据id.操作标识，用来唯一区分同一个单据的同一个操作标识应生成同一个 业务事件number
            StringBuilder numberSb = new StringBuilder();
            // The same "bill.operation" string becomes the event fnumber, is looked up for reuse,
            // and is rebuilt in getEventSubObject as the subscription's event number.
            numberSb.append(objecttypeId).append(DEMOT).append(operationKey);
            // 已存在同编码的业务事件则复用其id
            DataSet uniqueEventData = getUniqueEventData(numberSb.toString());
            // uniqueFlag stays true only when no stored event has this number; then a new event id
            // and event rows are produced. Otherwise the fid of the last returned row is kept and
            // only a subscription is added.
            boolean uniqueFlag = true;
            Long uniqueFid = 0L;
            if (!uniqueEventData.isEmpty()) {
                uniqueFlag = false;
                for (Row uniquelate : uniqueEventData) {
                    uniqueFid = uniquelate.getLong("fid");
                }
            }

            //凭证模板,该单生效的凭证模板，如果生效的凭证模板则升级
            DataSet vchTemplateData = getVchTemplateData(objecttypeId, operationKey);
            // The emptiness test runs on a copy so that vchTemplateData is still available to the
            // loop below.
            DataSet vchTemplateDataCopy = vchTemplateData.copy();
            if (vchTemplateDataCopy == null || vchTemplateDataCopy.isEmpty()) {
                //非生效凭证模板，不升级
                continue;
            }
            // Defaults used when no template row has both a creator and a modify time; otherwise
            // the first row that has both supplies them.
            Object creatoid = 0L;
            Object modifyTime = new Date();
            for (Row rowTemplate : vchTemplateData) {
                if (rowTemplate.get("fcreatorid") == null || rowTemplate.get("fmodifytime") == null) {
                    continue;
                }
                creatoid = rowTemplate.get("fcreatorid");
                modifyTime = rowTemplate.get("fmodifytime");
                break;
            }

            //其它相关信息
            //（1）t_meta_mainentityinfo
            DataSet entitySourceData = getEntitSourceData(objecttypeId);
            // When the bill has no zh_CN entity info row, the app id and bill name stay empty
            // strings. With several rows, the last one wins.
            Object bizappid = "";
            Object billName = "";
            for (Row rowentitySource : entitySourceData) {
                bizappid = rowentitySource.get("fbizappid") == null ? "" : rowentitySource.get("fbizappid");
                billName = rowentitySource.get("fname") == null ? "" : rowentitySource.get("fname");
            }

            //（2）组装数据,操作名称
            Object operationName = getOperationName(objecttypeId, operationKey);

            //（3）生成业务事件及事件订阅id
            if (uniqueFlag) {
                // A new event id is taken from the wfs sequence only when no event could be
                // reused. The subscription id is always new, because every processed rule row gets
                // its own subscription.
                uniqueFid = DBServiceHelper.genLongIds("wfs", "t_evt_event", 1)[0];
            }
            Long eventSubId = DBServiceHelper.genLongIds("wfs", "t_evt_subscription", 1)[0];
            if (uniqueFlag) {
                //（4）组装事件表及多语言表
                eventparams.add(getEventObject(objecttypeId, operationKey, numberSb, creatoid, modifyTime,
                        bizappid, operationName, uniqueFid));
                eventZhparams.add(getEventLObject(uniqueFid, billName, operationName));
            }
            //（5）组装事件订阅表
            eventSubparams.add(getEventSubObject(objecttypeId, operationKey, numberSb, creatoid, modifyTime,
                    bizappid, operationName, uniqueFid, billName, eventSubId));
            //（6）组装事件订阅多语言表
            eventSubZhparams.add(getEventLSubObject(eventSubId, billName, operationName));
        }
        //批量插入数据
        log.info("delete t_meta_opbizruleset param:{}", paramsList);
        log.info("insert t_evt_event param:{}", eventparams);
        log.info("insert t_evt_event_L param:{}", eventZhparams);
        log.info("insert t_evt_subscription param:{}", eventSubparams);
        log.info("insert t_evt_subscription_L param:{}", eventSubZhparams);
        // All writes happen after the loop, so a failing query or id allocation above leaves the
        // database unchanged.
        insertEvent(paramsList, eventparams, eventZhparams, eventSubparams, eventSubZhparams);

    }

    /**
     * Returns the bill's app id and its zh_CN name. The bill filter sits in the join condition, so
     * only the matching entity joins.
     */
    private DataSet getEntitSourceData(String objecttypeId) {
        Object[] sourceBill = {objecttypeId};
        DBRoute meta = DBRoute.of("sys.meta");
        String entitySourceSql = "select A.fbizappid,B.fname from t_meta_mainentityinfo A "
                + "JOIN t_meta_mainentityinfo_L B ON B.FId=A.FId AND B.FLocaleId='zh_CN' "
                + "and A.fid = ?";
        return DB.queryDataSet(VchTemplateBuildWayUpgradeService.class.getName(), meta, entitySourceSql, sourceBill);
    }

    // 凭证模板,该单生效的凭证模板，如果生效的凭证模板则升级
    private DataSet getVchTemplateData(String objecttypeId, String operationKey) {
        // Only templates for this bill and operation that are enabled (fenable '1') and flagged
        // fbuildvchgen '1' make the rule worth upgrading.
        String vchTemplateSql = "select fcreatorid,fmodifytime,fname from t_ai_vchtemplate where fsourcebill = ? and foper = ? and fenable = '1' and fbuildvchgen = '1' ";
        Object[] sourceBills = {objecttypeId, operationKey};
        DBRoute ai = DBRoute.of("ai");
        return DB.queryDataSet(VchTemplateBuildWayUpgradeService.class.getName(), ai, vchTemplateSql, sourceBills);
    }

    // 业务事件fnumber唯一性
    private DataSet getUniqueEventData(String fnumber) {
        DBRoute eventwfs = DBRoute.of("wfs");
        // Returns every event already stored under this number; the caller keeps the last fid.
        String uniqueEventSql = "SELECT fid FROM t_evt_event t where fnumber = ? ";
        return DB.queryDataSet(VchTemplateBuildWayUpgradeService.class.getName(), eventwfs, uniqueEventSql, new Object[]{fnumber});
    }

    // 插入事件表顺序：事件表、事件多语言表、事件订阅表、事件订阅多语言表；之后删除原操作业务规则
    private void insertEvent(List<Object[]> paramsList, List<Object[]> eventparams, List<Object[]> eventZhparams,
                             List<Object[]> eventSubparams, List<Object[]> eventSubZhparams) throws Exception {
        // 开启事务
        try (TXHandle txHandle = TX.requiresNew()) {
            // requiresNew gives the four inserts their own transaction. On any failure
            // markRollback undoes all of them, and the rethrow stops the deletion below from
            // running, so rules are removed only after their events are written.
            try {
                DBRoute eventwfs = DBRoute.of("wfs");
                // Each batch is skipped when its list is empty. The event lists are empty when
                // every event number already existed, while subscriptions may still be inserted.
                if (!eventparams.isEmpty()) {
                    // 事件表
                    String insertEvent = "INSERT INTO t_evt_event(fcreater,fmodifier,fsource,fentity,fispreinsdata,"
                            + "fismodified,fstatus,fnumber,fscene,fcreatedate,fmodifydate,fopernumber,foperation,ftype,FId,fdescription) "
                            + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                    // Column order here must match the array positions set in getEventObject, e.g.
                    // position 14 is FId and 15 is fdescription.
                    DB.executeBatch(eventwfs, insertEvent, eventparams);
                }

                if (!eventZhparams.isEmpty()) {
                    // 事件多语言表
                    String insertEventL = "INSERT INTO t_evt_event_L(FId,fdescription,fname,FLocaleId,Fpkid) VALUES (?,?,?,?,?)";
                    DB.executeBatch(eventwfs, insertEventL, eventZhparams);
                }

                if (!eventSubparams.isEmpty()) {
                    // 事件订阅表
                    String insertEventSub = "INSERT INTO t_evt_subscription(fmodifier,fcreater,fservice,fevent,fismodified,fispreinsdata,fexecutor,"
                            + "fexecutorvalue,fstatus,ferrornotify,fnotifytext,fservicenumber,feventnumber,ftimingstrategy,fsequence,fmodifydate,"
                            + "fcreatedate,ferrorstrategy,fcondition,fexpression,fisconcurrent,fname,fnumber,fserviceconfig,FId)"
                            + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                    DB.executeBatch(eventwfs, insertEventSub, eventSubparams);
                }

                if (!eventSubZhparams.isEmpty()) {
                    //事件订阅多语言表
                    String insertEventSubL = "INSERT INTO t_evt_subscription_L(FId,fname,FLocaleId,Fpkid) VALUES (?,?,?,?)";
                    DB.executeBatch(eventwfs, insertEventSubL, eventSubZhparams);
                }
            } catch (Exception e) {
                txHandle.markRollback();
                //回滚异常日志记录
                log.error(e);
                throw (e);
            }
        }

        // Deletion runs in its own new transaction only after the inserts completed. Entries are
        // deleted before their rule sets, both keyed by the rule-set fid.
        try (TXHandle txHandle = TX.requiresNew()) {
            DBRoute meta = DBRoute.of("sys.meta");
            if (!paramsList.isEmpty()) {
                // 删除原实时生成凭证的操作业务规则
                String rulesetentrySql = "DELETE FROM t_meta_opbizrulesetentry WHERE fid = ? ";
                String rulesetSql = "DELETE FROM t_meta_opbizruleset WHERE fid = ? ";
                DB.executeBatch(meta, rulesetentrySql, paramsList);
                DB.executeBatch(meta, rulesetSql, paramsList);
            }
        }
    }

    /**
     * Reads the operation metadata rows (ftype 13) for the bill number and operation key and
     * parses each non-null fdata as JSON. It returns name.zh_CN from the first row whose JSON has
     * a name, and the operation key when there is no row, no name, or no zh_CN value.
     */
    private Object getOperationName(String objecttypeId, String operationKey) {
        DBRoute meta = DBRoute.of("sys.meta");
        Object[] metaMntityParam = {objecttypeId, operationKey};
        String metaMntitySql = "select fdata from T_META_ENTITY where fnumber=? and fkey=? and ftype=13 ";
        DataSet metaMntityData = DB.queryDataSet(VchTemplateBuildWayUpgradeService.class.getName(), meta, metaMntitySql, metaMntityParam);
        Object operationName = operationKey;

        for (Row metaMntitySource : metaMntityData) {
            if (null == metaMntitySource.get("fdata")) {
                continue;
            }
            String  fdata = (String) metaMntitySource.get("fdata");
            // The name entry is cast to a map, so fdata is expected to hold a JSON object under
            // "name".
            Map<String,Object> fromJsonMap = SerializationUtils.fromJsonString(fdata,Map.class);
            if (null != fromJsonMap.get("name")) {
                Map<String,Object> nameMap = (Map<String,Object>) fromJsonMap.get("name");

                // 判断是否为null
                operationName = nameMap.get("zh_CN") == null ? operationKey : nameMap.get("zh_CN");
                break;
            }
        }


        return operationName;
    }

    /**
     * Builds a t_evt_subscription_L row in column order FId, fname, FLocaleId, Fpkid, e.g. name
     * "Bill.Save.<localized execute-operation text>" with a freshly generated string pk.
     */
    private Object[] getEventLSubObject(Long eventSubId, Object billName, Object operationName) {
        Object[] eventSubZh = new Object[4];
        eventSubZh[0] = eventSubId;
        String fpkSubId = DBServiceHelper.genStringId();
        StringBuilder nameSubSb = new StringBuilder();
        nameSubSb.append(billName).append(DEMOT).append(operationName)
                .append(DEMOT).append(ResManager.loadKDString("执行操作", "VchTemplateBuildWayUpgradeService_0",
                        "fi-ai-upgradeservice", new Object[0]));
        eventSubZh[1] = nameSubSb.toString();
        eventSubZh[2] = "zh_CN";
        eventSubZh[3] = fpkSubId;
        return eventSubZh;
    }

    /**
     * Fills 25 values in the exact column order of the subscription insert. Position 3 links the
     * event id, 12 carries the event number and 24 the subscription id. The creator fills both
     * modifier and creater, and the template's modify time fills both dates.
     */
    private Object[] getEventSubObject(String objecttypeId, String operationKey,
                                       StringBuilder numberSb, Object creatoid, Object modifyTime,
                                       Object bizappid, Object operationName, Long eventId,
                                       Object billName, Long eventSubId) {
        Object[] eventSub = new Object[25];
        eventSub[0] = creatoid;
        eventSub[1] = creatoid;
        eventSub[2] = 915117758415374336L;//执行服务为固定的915117758415374336
        eventSub[3] = eventId;
        eventSub[4] = 1;
        eventSub[5] = 1;
        eventSub[6] = "";
        eventSub[7] = "";
        eventSub[8] = 1;
        eventSub[9] = "";
        eventSub[10] = "";
        eventSub[11] = "executeOperation";
        StringBuilder eventNumber = new StringBuilder();
        eventNumber.append(objecttypeId).append(DEMOT).append(operationKey);
        eventSub[12] = eventNumber.toString();
        eventSub[13] = "";
        eventSub[14] = 0;
        eventSub[15] = modifyTime;
        eventSub[16] = modifyTime;
        eventSub[17] = "retry";
        eventSub[18] = "";
        eventSub[19] = "";
        eventSub[20] = 1;
        StringBuilder nameSubSb = new StringBuilder();
        nameSubSb.append(billName).append(DEMOT).append(operationName)
                .append(DEMOT).append(ResManager.loadKDString("执行操作", "VchTemplateBuildWayUpgradeService_0",
                        "fi-ai-upgradeservice", new Object[0]));
        eventSub[21] = nameSubSb.toString();
        //50位截取
        StringBuilder fNumber = new StringBuilder();
        // Example: "voucher." + "bill1.save" + ".executeOperation" gives
        // "voucher.bill1.save.executeOperation" (35 characters), which is kept whole. Anything
        // longer than 50 characters is cut to its first 50, losing part or all of the suffix.
        fNumber.append("voucher").append(DEMOT).append(eventNumber).append(DEMOT).append("executeOperation");
        String fnumber = "";
        if (fNumber.length() > 50) {
            fnumber = fNumber.substring(0, 50);
        } else {
            fnumber = fNumber.toString();
        }
        eventSub[22] = fnumber;

        // The localized resource holds the JSON prefix up to the open "evententity" value. The
        // bill id and a fixed tail with operation generatevoucher are appended, so a translation
        // of that resource must keep the quotes and escapes valid.
        String explainStr = ResManager.loadKDString(
                "{\"relationdesc\":\"执行当前实体的操作。\",\"optype\":\"cosmic\",\"entityrange\":\"currententity\","
                        + "\"operationname\":\"生成凭证\",\"filtergridap\":\"{\\\"filterRow\\\":[],\\\"forList\\\":false}\","
                        + "\"evententity\":\"", "VchTemplateBuildWayUpgradeService_1",
                "fi-ai-upgradeservice", new Object[0])
                + objecttypeId + "\",\"operation\":\"generatevoucher\"}";
        eventSub[23] = explainStr;
        eventSub[24] = eventSubId;
        return eventSub;
    }

    /**
     * Builds a t_evt_event_L row in column order FId, fdescription, fname, FLocaleId, Fpkid. The
     * positions are filled out of order but match those columns. The name is
     * "billName.operationName".
     */
    private Object[] getEventLObject(Long eventId, Object billName, Object operationName) {
        Object[] objectZh = new Object[5];
        objectZh[0] = eventId;
        String fpkId = DBServiceHelper.genStringId();
        objectZh[4] = fpkId;
        objectZh[3] = "zh_CN";
        StringBuilder nameSb = new StringBuilder();
        nameSb.append(billName).append(DEMOT).append(operationName);
        objectZh[2] = nameSb.toString();
        objectZh[1] = ResManager.loadKDString("凭证模板删除实时生成凭证功能时，原实时生成凭证的数据，自动生成业务事件", "VchTemplateBuildWayUpgradeService_2",
                "fi-ai-upgradeservice", new Object[0]);
        return objectZh;
    }

    /**
     * Fills 16 values in the column order of the event insert. The creator goes to fcreater and
     * fmodifier, the modify time to both dates, and the scene "operate", type "cosmic" and the id
     * at position 14.
     */
    private Object[] getEventObject(String objecttypeId, String operationKey,
                                    StringBuilder numberSb, Object creatoid, Object modifyTime,
                                    Object bizappid, Object operationName, Long eventId) {
        Object[] object = new Object[16];
        object[0] = creatoid;
        object[1] = creatoid;
        object[9] = modifyTime;
        object[10] = modifyTime;
        object[2] = bizappid;
        object[3] = objecttypeId;
        //预置数据 标识为1
        object[4] = 1;
        //已修改 标识为1
        object[5] = 1;
        //状态 标识为1
        object[6] = 1;
        object[7] = numberSb.toString();
        object[8] = "operate";
        object[11] = operationKey;
        object[12] = operationName;
        object[13] = "cosmic";
        object[14] = eventId;
        object[15] = ResManager.loadKDString("凭证模板自动升级",
                "VchTemplateBuildWayUpgradeService_3", "fi-ai-upgradeservice", new Object[0]);
        return object;
    }

}
