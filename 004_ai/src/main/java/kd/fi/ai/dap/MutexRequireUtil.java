/*
 * Acquires and releases distributed data mutexes in the "buildvoucherservice" group under the
 * "generatevoucher" operation, so that one bill or event is worked on by only one holder at a
 * time. Requests go to DataMutex.batchrequire as maps holding the object id, group, entity key,
 * operation and strict flag. Ids that fail are checked with getLockInfo, and a lock held for more
 * than one hour is released and requested once more. For ai_event records the mutex object id is
 * the event class joined with the event number, not the record id, so each release path must build
 * keys the same way as the require path it pairs with. Any exception during a require releases
 * what was already granted and rethrows it as a KDException.
 */
package kd.fi.ai.dap;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.mservice.builder.reporter.DapReportUtil;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

/**
 * 生成凭证申请互斥锁
 */
public class MutexRequireUtil {
    /**
     * Used only to log stale-lock auto-unlocks and refused releases.
     */
    private static Log logger = LogFactory.getLog(MutexRequireUtil.class);
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Shared formatter that turns the epoch-millisecond lockedTime from lock info into readable
     * text for the holder messages.
     */
    private static SimpleDateFormat timesdf = new SimpleDateFormat(TIME_FORMAT);

    //互斥对象标识
    private static final String MUTEX_DATAOBJID = "dataObjId";
    //组ID
    private static final String MUTEX_GROUPID = "groupId";
    //单据标识
    private static final String MUTEX_ENTITYKEY = "entityKey";
    //操作标识
    private static final String MUTEX_OPERATIONKEY = "operationKey";
    //是否严格控制
    private static final String MUTEX_ISSTRICT = "isStrict";

    /**
     * When the entity key equals this value, requireMutex and batchRelease translate record ids
     * into event-class-plus-number keys before calling the mutex service.
     */
    private static final String AIEVENT = "ai_event";

    /**
     * 通过事项的事项类别和编码,获取互斥锁
     *
     * @param entityKey 实体标识
     * @param event     事项
     * @return 申请到锁的互斥对象标识集合
     */
    public static Set<Object> eventRequireMutex(String entityKey,DynamicObject event){
        // The mutex key is the class id followed by the number as text, so eventClassId 123 and
        // number "E001" give the key "123E001".
        Long eventClassId = event.getLong("eventclass_id");
        String number = event.getString("number");
        // An event with class id 0 or a blank number skips the mutex service entirely and falls
        // through to the empty set returned below.
        if (eventClassId != 0 && !StringUtils.isBlank(number)) {
            Set<Object> lockIDs = new HashSet<>();

            boolean isStrict = true;
            String netGroupId = "buildvoucherservice";
            // The list carries a single request, but it goes through the batch API so the result
            // handling matches requireMutex.
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(16);
            Map<String, Object> requireParam = new HashMap<>(8);
            requireParam.put(MUTEX_DATAOBJID, eventClassId+number);
            requireParam.put(MUTEX_GROUPID, netGroupId);
            requireParam.put(MUTEX_ENTITYKEY, entityKey);
            requireParam.put(MUTEX_OPERATIONKEY, "generatevoucher");
            requireParam.put(MUTEX_ISSTRICT, isStrict);
            mutexRequireList.add(requireParam);
            try (DataMutex dataMutex = DataMutex.create()) {
                // The result maps each requested object id string to true when the lock was
                // granted and false when another holder has it.
                Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);

                // The time is taken once after the request, so every age check below measures
                // against the same moment.
                long now = System.currentTimeMillis();

                // Caches user names by user id, so several failures held by the same user load
                // bos_user only once.
                Map<Long, String> userName = new HashMap<>(2);
                List<Object> failIDs = new ArrayList<>(8);
                for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                    String objId = mutexItem.getKey();
                    Boolean ret = mutexItem.getValue();
                    // The key stays a string, which is the form batchReleaseForScheme later passes
                    // straight back to the mutex service.
                    Object ID= objId;
                    if (ret) {
                        lockIDs.add(ID);
                    } else {
                        failIDs.add(ID);
                    }
                }
                // Collects the failed keys whose current lock is older than the one-hour limit;
                // these are forced free and requested again.
                Set<Object> toReleaseSet = new HashSet<>(8);
                for(Object failID: failIDs){
                    // 获取占用锁的用户信息
                    Map<String, String> lockInfo = dataMutex.getLockInfo(failID.toString(), netGroupId, entityKey);
                    StringBuilder sb = new StringBuilder();
                    if (lockInfo != null) {
                        // The lock info is expected to carry a numeric userid and an
                        // epoch-millisecond lockedTime. Without a lockedTime the lock is never
                        // treated as stale.
                        Long userid = Long.valueOf(lockInfo.get("userid"));
                        String timeStr = lockInfo.get("lockedTime");
                        long timeL = 0L;
                        if (timeStr != null) {
                            timeL = Long.parseLong(timeStr);
                            // The limit is 60*60*1000 = 3,600,000 ms. A lock taken 3,700,000 ms
                            // before now is released and retried, while one taken exactly
                            // 3,600,000 ms before is not over the limit and still counts as held.
                            if ((now - timeL) > (60 * 60 * 1000)) {
                                logger.info("生成凭证锁定超过1小时，自动解锁，" + entityKey + "单据ID：" + failID);
                                toReleaseSet.add(failID);
                                // Skips building the holder text, because this key gets a second
                                // attempt below.
                                continue;
                            }
                        }
                        sb.append(ResManager.loadKDString("该对象被用户", "MutexRequireUtil_0", "fi-ai-mservice", new Object[0]));
                        // Loads the holder from bos_user only on a cache miss. If no user is
                        // found, an empty name is cached and appended.
                        String uName = userName.computeIfAbsent(userid, (uid) ->{
                            DynamicObject userObj = BusinessDataServiceHelper.loadSingle(uid, "bos_user");
                            if (userObj != null) {
                                return userObj.getString("name");
                            }
                            return "";
                        });
                        sb.append(uName);
                        // A timeL of 0 means lockedTime was absent, so the "at <time>" part is
                        // left out of the text.
                        if(timeL!=0){
                            sb.append(ResManager.loadKDString("在", "MutexRequireUtil_1", "fi-ai-mservice", new Object[0])).append(timesdf.format(new Date(timeL)));
                        }
                        sb.append(ResManager.loadKDString("锁定", "MutexRequireUtil_2", "fi-ai-mservice", new Object[0]));
                    }else{
                        sb.append(ResManager.loadKDString("该对象被用户锁定", "MutexRequireUtil_3", "fi-ai-mservice", new Object[0]));
                    }
                }
                //超时重新归入互斥
                if(toReleaseSet.size() > 0) {
                    // 释放掉互斥锁
                    batchReleaseForScheme(toReleaseSet, entityKey);
                    mutexRequireList = new ArrayList<>(toReleaseSet.size());
                    for (Object billid : toReleaseSet) {
                        Map<String, Object> requireParam1 = new HashMap<>(8);
                        requireParam1.put(MUTEX_DATAOBJID, billid.toString());
                        requireParam1.put(MUTEX_GROUPID, netGroupId);
                        requireParam1.put(MUTEX_ENTITYKEY, entityKey);
                        requireParam1.put(MUTEX_OPERATIONKEY, "generatevoucher");
                        requireParam1.put(MUTEX_ISSTRICT, isStrict);
                        mutexRequireList.add(requireParam1);
                    }
                    // This is the second and last attempt. Keys that fail here are not checked for
                    // age and are not retried again.
                    mutexResult = dataMutex.batchrequire(mutexRequireList);
                    for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                        String objId = mutexItem.getKey();
                        Boolean ret = mutexItem.getValue();
                        Object ID= objId;
                        if (ret) {
                            lockIDs.add(ID);
                        } else {
                            // 获取占用锁的用户信息
                            Map<String, String> lockInfo = dataMutex.getLockInfo(objId, netGroupId, entityKey);
                            StringBuilder sb = new StringBuilder();
                            if (lockInfo != null) {
                                Long userid = Long.valueOf(lockInfo.get("userid"));
                                String timeStr = lockInfo.get("lockedTime");
                                long timeL = 0L;
                                // No age check on this path, so a lock that is still stale after
                                // the retry is only described, not released.
                                if (timeStr != null) {
                                    timeL = Long.parseLong(timeStr);
                                }
                                sb.append(ResManager.loadKDString("该对象被用户", "MutexRequireUtil_0", "fi-ai-mservice", new Object[0]));
                                String uName = userName.computeIfAbsent(userid, (uid) -> {
                                    DynamicObject userObj = BusinessDataServiceHelper.loadSingle(uid, "bos_user");
                                    if (userObj != null) {
                                        return userObj.getString("name");
                                    }
                                    return "";
                                });
                                sb.append(uName);
                                if (timeL != 0) {
                                    sb.append(ResManager.loadKDString("在", "MutexRequireUtil_1", "fi-ai-mservice", new Object[0])).append(timesdf.format(new Date(timeL)));
                                }
                                sb.append(ResManager.loadKDString("锁定", "MutexRequireUtil_2", "fi-ai-mservice", new Object[0]));
                            } else {
                                sb.append(ResManager.loadKDString("该对象被用户锁定", "MutexRequireUtil_3", "fi-ai-mservice", new Object[0]));
                            }
                        }
                    }

                }
                // Holds every key granted in the first or second attempt.
                return lockIDs;
            } catch (Exception ex) {
                // On any failure, including one during the retry, every lock granted so far in
                // this call is released before the exception is wrapped, so nothing stays locked
                // by a call that threw.
                batchReleaseForScheme(lockIDs, entityKey);
                ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR",
                        String.format(ResManager.loadKDString("申请互斥锁出错;err:%s", "MutexRequireUtil_4", "fi-ai-mservice", new Object[0]), ex.getMessage()));
                throw new KDException(ex, ec);
            }
        }else {
            return new HashSet<>();
        }
    }

    /**
     * Hands the ids to splitSet with 2000 as its size argument, calls requireMutex once per
     * returned set, and merges the granted ids. A failure in a later chunk leaves locks from
     * earlier chunks held.
     */
    public static Set<Long> requireMutexBatch(String entityKey, Set<Long> billids) {
        Set<Long> result = new HashSet<>();
        List<Set<Long>> splitSet = DapBuildVoucherCommonUtil.splitSet(billids, 2000);
        for(Set<Long> s:splitSet) {
            Set<Long> requireMutex = MutexRequireUtil.requireMutex(entityKey, s);
            result.addAll(requireMutex);
        }
        return result;
    }

    /**
     * 申请互斥锁
     *
     * @param entityKey 单据实体标识
     * @param billids   单据ID集合
     * @return 申请到锁的单据ID集合
     */
    public static Set<Long> requireMutex(String entityKey, Set<Long> billids) {
        HashMap<Long, String> mapIds =new HashMap<>(16);
        HashMap<String, Long> mapClass =new HashMap<>(16);
        Set<Long> lockIDs = new HashSet<>();
        // Empty input returns at once, without queries or any contact with the mutex service.
        if (billids.size() == 0) {
            return lockIDs;
        }
        boolean isStrict = true;
        String netGroupId = "buildvoucherservice";

        // For events, one query reads the class and number of every requested id, so the mutex
        // keys match those built by eventRequireMutex.
        if(AIEVENT.equals(entityKey)) {
            QFilter qfilter=new QFilter("id", "in", billids);
            DataSet set = QueryServiceHelper.queryDataSet(MutexRequireUtil.class.getName(), AIEVENT, "id,number,eventclass", new QFilter[] {qfilter}, null);
            try {
                for (Row row : set) {
                    // mapIds (id to key) builds the requests and lock-info lookups. mapClass (key
                    // to id) turns the string keys in the batchrequire result back into record
                    // ids.
                    mapIds.put(row.getLong("id"),row.getString("eventclass")+row.getString("number"));
                    mapClass.put(row.getString("eventclass")+row.getString("number"),row.getLong("id"));
                }
            }finally{
                if(set!=null) {
                    set.close();
                }
            }
        }
        // One strict request per id. For events the object id is the composite key, otherwise it
        // is the id's decimal text.
        List<Map<String, Object>> mutexRequireList = new ArrayList<>(billids.size());
        for (Long billid : billids) {
            Map<String, Object> requireParam = new HashMap<>(8);
            if(AIEVENT.equals(entityKey)) {
                requireParam.put(MUTEX_DATAOBJID, mapIds.get(billid));
            }else {
                requireParam.put(MUTEX_DATAOBJID, billid.toString());
            }
            requireParam.put(MUTEX_GROUPID, netGroupId);
            requireParam.put(MUTEX_ENTITYKEY, entityKey);
            requireParam.put(MUTEX_OPERATIONKEY, "generatevoucher");
            requireParam.put(MUTEX_ISSTRICT, isStrict);
            mutexRequireList.add(requireParam);
        }
        try (DataMutex dataMutex = DataMutex.create()) {
            Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);

            long now = System.currentTimeMillis();

            Map<Long, String> userName = new HashMap<>(2);
            List<Long> failIDs = new ArrayList<>(8);
            for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                String objId = mutexItem.getKey();
                Boolean ret = mutexItem.getValue();
                // Result keys are strings, so they are mapped back to Long ids: through mapClass
                // for events, or by parsing for ordinary bills.
                Long ID =0L;
                if(AIEVENT.equals(entityKey)) {
                    ID=mapClass.get(objId);
                }else {
                    ID = Long.valueOf(objId);
                }
                if (ret) {
                    lockIDs.add(ID);
                } else {
                    failIDs.add(ID);
                }
            }
            // Loads each failed bill with its id and the bill-number field that getBillNoFormBill
            // names for this entity, so the report rows can identify it.
            String properties = "id," + DapBuildVoucherCommonUtil.getBillNoFormBill(entityKey);
            DynamicObject[] billDysColl = BusinessDataServiceHelper.load(entityKey, properties, new QFilter("id", "in", failIDs).toArray());
            // Indexes the loaded bills by id for the per-failure report lookups below.
            Map<Long, DynamicObject> billDyos = new HashMap<>(failIDs.size());
            for (DynamicObject dy : billDysColl) {
                billDyos.put(dy.getLong("id"), dy);
            }

            Set<Long> toReleaseSet = new HashSet<>(8);
            for(Long failID: failIDs){
                    // 获取占用锁的用户信息，事项以类别和编码作为互斥对象标识
                    String lockKey = AIEVENT.equals(entityKey) ? mapIds.get(failID) : failID.toString();
                    Map<String, String> lockInfo = dataMutex.getLockInfo(lockKey, netGroupId, entityKey);
                    StringBuilder sb = new StringBuilder();
                    if (lockInfo != null) {
                        Long userid = Long.valueOf(lockInfo.get("userid"));
                        String timeStr = lockInfo.get("lockedTime");
                        long timeL = 0L;
                        if (timeStr != null) {
                            timeL = Long.parseLong(timeStr);
                            if ((now - timeL) > (60 * 60 * 1000)) {
                                logger.info("生成凭证锁定超过1小时，自动解锁，" + entityKey + "单据ID：" + failID);
                                toReleaseSet.add(failID);
                                continue;
                            }
                        }
                        sb.append(ResManager.loadKDString("该对象被用户", "MutexRequireUtil_0", "fi-ai-mservice", new Object[0]));
                        String uName = userName.computeIfAbsent(userid, (uid) ->{
                            DynamicObject userObj = BusinessDataServiceHelper.loadSingle(uid, "bos_user");
                            if (userObj != null) {
                                return userObj.getString("name");
                            }
                            return "";
                        });
                        sb.append(uName);
                        if(timeL!=0){
                            sb.append(ResManager.loadKDString("在", "MutexRequireUtil_1", "fi-ai-mservice", new Object[0])).append(timesdf.format(new Date(timeL)));
                        }
                        sb.append(ResManager.loadKDString("锁定", "MutexRequireUtil_2", "fi-ai-mservice", new Object[0]));
                    }else{
                        sb.append(ResManager.loadKDString("该对象被用户锁定", "MutexRequireUtil_3", "fi-ai-mservice", new Object[0]));
                    }
                // Writes one report row per bill that is held by a lock still inside the hour.
                // Stale ones skip this through the continue above and are reported only if their
                // retry fails.
                DapReportUtil.saveReport(entityKey, new DynamicObject[]{billDyos.get(failID)}, sb.toString(), "", "");
            }
            //超时重新归入互斥
            if(toReleaseSet.size()>0) {
                // 释放掉互斥锁
                batchRelease(entityKey, toReleaseSet);
                mutexRequireList = new ArrayList<>(toReleaseSet.size());
                for (Long billid : toReleaseSet) {
                    Map<String, Object> requireParam = new HashMap<>(8);
                    if(AIEVENT.equals(entityKey)) {
                        requireParam.put(MUTEX_DATAOBJID, mapIds.get(billid));
                    }else {
                        requireParam.put(MUTEX_DATAOBJID, billid.toString());
                    }
                    requireParam.put(MUTEX_GROUPID, netGroupId);
                    requireParam.put(MUTEX_ENTITYKEY, entityKey);
                    requireParam.put(MUTEX_OPERATIONKEY, "generatevoucher");
                    requireParam.put(MUTEX_ISSTRICT, isStrict);
                    mutexRequireList.add(requireParam);
                }
                // Second and final attempt for the stale ids only; results are merged into the
                // same lockIDs set.
                mutexResult = dataMutex.batchrequire(mutexRequireList);
                for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                    String objId = mutexItem.getKey();
                    Boolean ret = mutexItem.getValue();
                    Long ID =0L;
                    if(AIEVENT.equals(entityKey)) {
                        // The event key is mapped back to its record id, so the report lookup and
                        // the returned set both use ids.
                        ID=mapClass.get(objId);
                    }else {
                        ID = Long.valueOf(objId);
                    }
                    if (ret) {
                        lockIDs.add(ID);
                    } else {
                        // 获取占用锁的用户信息
                        Map<String, String> lockInfo = dataMutex.getLockInfo(objId, netGroupId, entityKey);
                        StringBuilder sb = new StringBuilder();
                        if (lockInfo != null) {
                            Long userid = Long.valueOf(lockInfo.get("userid"));
                            String timeStr = lockInfo.get("lockedTime");
                            long timeL = 0L;
                            if (timeStr != null) {
                                timeL = Long.parseLong(timeStr);
                            }
                            sb.append(ResManager.loadKDString("该对象被用户", "MutexRequireUtil_0", "fi-ai-mservice", new Object[0]));
                            String uName = userName.computeIfAbsent(userid, (uid) -> {
                                DynamicObject userObj = BusinessDataServiceHelper.loadSingle(uid, "bos_user");
                                if (userObj != null) {
                                    return userObj.getString("name");
                                }
                                return "";
                            });
                            sb.append(uName);
                            if (timeL != 0) {
                                sb.append(ResManager.loadKDString("在", "MutexRequireUtil_1", "fi-ai-mservice", new Object[0])).append(timesdf.format(new Date(timeL)));
                            }
                            sb.append(ResManager.loadKDString("锁定", "MutexRequireUtil_2", "fi-ai-mservice", new Object[0]));
                        } else {
                            sb.append(ResManager.loadKDString("该对象被用户锁定", "MutexRequireUtil_3", "fi-ai-mservice", new Object[0]));
                        }
                        // billDyos was loaded from all of failIDs, which include the stale ids, so
                        // the retried bills are found here too.
                        DapReportUtil.saveReport(entityKey, new DynamicObject[]{billDyos.get(ID)}, sb.toString(), "", "");
                    }
                }

            }
            // Holds the ids granted in either attempt; callers are expected to free them later
            // with batchRelease.
            return lockIDs;
        } catch (Exception ex) {
            // Releases by record id, so batchRelease converts event ids back to their composite
            // keys.
            batchRelease(entityKey, lockIDs);
            ErrorCode ec = new ErrorCode("MUTEX_REQUIRE_ERROR",
                    String.format(ResManager.loadKDString("申请互斥锁出错;err:%s", "MutexRequireUtil_4", "fi-ai-mservice", new Object[0]), ex.getMessage()));
            throw new KDException(ex, ec);
        }
    }
    /**
     * 申请互斥锁
     *
     * @param entityKey 单据实体标识
     * @param billids   单据ID集合
     * @return 申请到锁的单据ID集合
     */
    public static Set<Object> requireMutex(Set<Object> billids,String entityKey) {
        // Each element is parsed from its toString text, so a non-numeric element throws
        // NumberFormatException before any lock is requested.
        Set<Long> bills=new HashSet<Long>(billids.size());
        for(Object o:billids) {
            bills.add(Long.valueOf(o.toString()));
        }
        Set<Long> lockIDs=MutexRequireUtil.requireMutex(entityKey, bills);
        // Copies the granted Long ids into a Set<Object> so callers using the Object-based API get
        // the same element type back.
        return lockIDs.stream().collect(Collectors.toSet());
    }
    /**
     * 批量释放互斥锁
     *
     * @param entityNumber 单据实体标识
     * @param lockIDs      单据ID集合
     */
    public static void batchRelease(String entityNumber, Set<Long> lockIDs) {
        HashMap<Long, String> mapIds =new HashMap<>(16);
        // For events the composite keys are rebuilt by querying class and number, because the
        // mutex service only knows the locks by those keys.
        if(AIEVENT.equals(entityNumber)) {
            QFilter qfilter=new QFilter("id", "in", lockIDs);
            DataSet set = QueryServiceHelper.queryDataSet(MutexRequireUtil.class.getName(), AIEVENT, "id,number,eventclass", new QFilter[] {qfilter}, null);
            try {
                for (Row row : set) {
                    mapIds.put(row.getLong("id"),row.getString("eventclass")+row.getString("number"));
                }
            }finally{
                if(set!=null) {
                    set.close();
                }
            }
        }
        String netGroupId = "buildvoucherservice";
        // An empty set sends nothing to the mutex service; for events the lookup query above still
        // runs first.
        if (!lockIDs.isEmpty()) {
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(lockIDs.size());
            for (Long lockID : lockIDs) {
                // Release requests carry no strict flag; the object id, group, entity key and
                // operation are what identify the lock to free.
                Map<String, Object> requireParam = new HashMap<>(8);
                if(AIEVENT.equals(entityNumber)) {
                    requireParam.put(MUTEX_DATAOBJID, mapIds.get(lockID));
                }else {
                    requireParam.put(MUTEX_DATAOBJID, lockID.toString());
                }
                requireParam.put(MUTEX_GROUPID, netGroupId);
                requireParam.put(MUTEX_ENTITYKEY, entityNumber);
                requireParam.put(MUTEX_OPERATIONKEY, "generatevoucher");
                mutexRequireList.add(requireParam);
            }
            try (DataMutex dataMutex = DataMutex.create()) {
                // A refused release is only logged, and the method returns normally, so callers
                // cannot tell from it whether every lock was freed.
                Map<String, Boolean> releaseResult = dataMutex.batchRelease(mutexRequireList);
                for (Map.Entry<String, Boolean> releaseItem : releaseResult.entrySet()) {
                    boolean releaseRet = releaseItem.getValue();
                    String objId = releaseItem.getKey();
                    if (!releaseRet) {
                        logger.info("释放数据对象[" + objId + "]互斥锁失败.");
                    }
                }
            } catch (IOException e) {
                throw new KDException(e, new ErrorCode("MUTEX_REQUIRE_ERROR",
                        String.format(ResManager.loadKDString("释放数据对象互斥锁出错%s", "MutexRequireUtil_5", "fi-ai-mservice", new Object[0]), e.getMessage())));
            }
        }
    }

    /**
     * Releases keys exactly as given, through toString with no event lookup. This matches
     * eventRequireMutex, whose keys are already in event-class-plus-number form.
     */
    public static void batchReleaseForScheme(Set<Object> lockIDs, String entityNumber) {
        String netGroupId = "buildvoucherservice";
        if (!lockIDs.isEmpty()) {
            List<Map<String, Object>> mutexRequireList = new ArrayList<>(lockIDs.size());
            for (Object lockID : lockIDs) {
                Map<String, Object> requireParam = new HashMap<>(8);
                // No id translation happens, so passing record ids for ai_event here would not
                // match the composite keys those locks were taken under.
                requireParam.put(MUTEX_DATAOBJID, lockID.toString());
                requireParam.put(MUTEX_GROUPID, netGroupId);
                requireParam.put(MUTEX_ENTITYKEY, entityNumber);
                requireParam.put(MUTEX_OPERATIONKEY, "generatevoucher");
                mutexRequireList.add(requireParam);
            }
            try (DataMutex dataMutex = DataMutex.create()) {
                // Same handling as batchRelease: false results are logged per key, and only an
                // IOException from the client becomes a KDException.
                Map<String, Boolean> releaseResult = dataMutex.batchRelease(mutexRequireList);
                for (Map.Entry<String, Boolean> releaseItem : releaseResult.entrySet()) {
                    boolean releaseRet = releaseItem.getValue();
                    String objId = releaseItem.getKey();
                    if (!releaseRet) {
                        logger.info("释放数据对象[" + objId + "]互斥锁失败.");
                    }
                }
            } catch (IOException e) {
                throw new KDException(e, new ErrorCode("MUTEX_REQUIRE_ERROR",
                        String.format(ResManager.loadKDString("释放数据对象互斥锁出错%s", "MutexRequireUtil_5", "fi-ai-mservice", new Object[0]), e.getMessage())));
            }
        }
    }
}
