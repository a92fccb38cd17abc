/*
 * Adds import-template entry rows for the ai_basedatamapping import template when the upgrade
 * runs. updateData reads the template's existing entries and stops if any of them is already a
 * basedataimport field. Otherwise it records, for each template, the entry id of its
 * ai_basedatamapping row and of its entryentity row. insertPreData then works through each
 * template in its own transaction: it first switches off import and must-input on a set of older
 * fields, then batch-inserts four fixed fields plus one row per mapping column.
 * beforeExecuteSqlWithResult calls updateData and turns any exception into a failed result.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 基础资料映射主档的升级服务
 *
 */
public class BaseDataMappingUpgradeService implements IUpgradeService {

    private static final Log log = LogFactory.getLog("kd.fi.ai.upgradeservice.BaseDataMappingUpgradeService");
    private static final String ALGOKEY = "kd.fi.ai.upgradeservice.BaseDataMappingUpgradeService";
    private static final String SYS = "sys";
    private static final String T_BAS_IMPORTTEMPLATEENTRY = "T_BAS_IMPORTTEMPLATEENTRY";
    /**
     * Only rows whose field key is one of these three come back, so every row that is not
     * entryentity or basedataimport is the ai_basedatamapping row.
     */
    private static final String PRESQL = "select fid,fentryid,ffieldkey from T_BAS_IMPORTTEMPLATEENTRY "
            + "where fid in (select fid from T_BAS_IMPORTTEMPLATE where fbizobject = 'ai_basedatamapping') "
            + "and ffieldkey in ('ai_basedatamapping','basedataimport','entryentity') ";

    /**
     * Clears the import and must-input flags of these listed fields for one template id, so the
     * old fields do not clash with the new ones when the data is checked.
     */
    private static final String UPDATESQL = "update T_BAS_IMPORTTEMPLATEENTRY set fisimport = '0', fmustinput = '0' where fid = ? "
            + "and ffieldkey in ('entryentity.id','srcdatamapping','sourcebasedata','type','useorg','mappingplugin','modifytime') ";

    /**
     * Placeholder order is template id, entry id, parent entry id, sequence, field key,
     * must-input, is-import, is-field. Field name, description and both prop columns are written
     * as a single space.
     */
    private static final String INSERT_ENTRY_SQL =
            "INSERT INTO T_BAS_IMPORTTEMPLATEENTRY(FID, FENTRYID, FPARENTENTRYID, FSEQ, FFIELDKEY, FFIELDNAME, FMUSTINPUT, " +
                    "FDESCRIPTION, FISIMPORT, FISFIELD, FIMPORTPROP, FEXPORTPROP) VALUES (?, ?, ?,  ?, ? , ' ', ?, ' ', ?, ?, ' ', ' ') ";


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result =new UpgradeResult();
        // Success is set only after updateData returns. Any exception is caught and reported in
        // the result with its stack trace rather than thrown.
        try {
            updateData();
            result.setSuccess(true);
            log.info("upgrade_baseDataMapping_success");
        }catch (Exception e){
            result.setSuccess(false);
            log.info("upgrade_baseDataMapping_error:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
            result.setErrorInfo("upgrade_baseDataMapping_error："+ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return result;
    }


    public void updateData(){
        /*
           1.如果导入模板中已有 basedataimport（基础资料导入），则不再处理
           2.如果没有，则在 ai_basedatamapping（源基础资料映射）的导入模板下增加因子值、因子名称、基础资料导入等字段
         */
        Map<Long, Long> idsMap = new HashMap<>(16);
        // Both maps are keyed by template fid. If one template has several rows with the same key,
        // the last row read wins.
        Map<Long, Long> entrysMap = new HashMap<>(16);
        try(DataSet qd = DB.queryDataSet(ALGOKEY, DBRoute.of(SYS), PRESQL)){
            for(Row row : qd){
                // A single template that already has basedataimport ends the whole run before
                // anything is inserted for any template.
                if("basedataimport".equals(row.getString("ffieldkey"))){
                    log.info("basedataimport already exists, return");
                    return;
                }
                if("entryentity".equals(row.getString("ffieldkey"))){
                    entrysMap.put(row.getLong("fid"),row.getLong("fentryid"));
                }else{
                    idsMap.put(row.getLong("fid"), row.getLong("fentryid"));
                }
            }
        }
        // Templates without an ai_basedatamapping row never enter idsMap, so an empty map means
        // there is nothing to insert.
        if(idsMap.isEmpty()){
            return;
        }
        List<String> columns = new LinkedList<>();
        //添加目标单据编号字段
        columns.add("destdatanumber0");
        //添加目标单据id字段
        columns.add("destdatavalue0");
        // Ten passes add 20 source columns (sourcenumber0/sourcevalue0 through
        // sourcenumber9/sourcevalue9). With the two destination columns that makes 22.
        for(int i = 0; i < 10; i++){
            columns.add("sourcenumber"+ i );
            columns.add("sourcevalue"+ i);
        }
        //先添加预制字段 再更新原有字段
        insertPreData(idsMap, columns,entrysMap);

    }

    private void insertPreData(Map<Long, Long> idsMap, List<String> columns,Map<Long, Long> entrysMap) {
        for(Map.Entry<Long, Long> entry : idsMap.entrySet()){
            // Each template gets a new transaction, so templates already done stay committed if a
            // later one throws, and the exception reaches the caller.
            try(TXHandle txHandle = TX.requiresNew()){
                Long id = entry.getKey();
                Long fparentId = entry.getValue();
                // 预制4个字段 再加上各映射列
                int size = columns.size() + 4;
                long[] entiesIds = DBServiceHelper.genLongIds(T_BAS_IMPORTTEMPLATEENTRY, size);
                List<Object[]> params = new ArrayList<>(size);
                //更改原有数据的状态 避免校验数据时冲突
                setUpdateExcete(id);
                //添加 因子值 因子名称 源基础资料导入 基础资料导入
                params.add(new Object[]{id, entiesIds[0], fparentId, 30, "factorvalue", "1", "1", "1"});
                // The fixed rows take sequences 30 to 33. bdinfoimport hangs under the template's
                // entryentity row, and that parent is null when the template has none; the other
                // three hang under the ai_basedatamapping row.
                params.add(new Object[]{id, entiesIds[1], fparentId, 31, "factorname", "1", "1", "1"});
                params.add(new Object[]{id, entiesIds[2], entrysMap.get(id), 32, "bdinfoimport", "0", "1", "1"});
                // The basedataimport row owns entiesIds[3], which is the parent id the column rows
                // below point to.
                params.add(new Object[]{id, entiesIds[3], fparentId, 33, "basedataimport", "0", "0", "0"});
                //添加各映射列的编码和值，挂在基础资料导入下
                int i = 4;
                for(String column : columns){
                    // Sequence is 33 plus the id index, so the first column (i = 4) gets 37 and
                    // the last (i = 25) gets 58.
                    params.add(new Object[]{id, entiesIds[i], entiesIds[3], 33 + i, column, "0", "1", "1"});
                    i++;
                }
                if(!params.isEmpty()){
                    //批量插入数据
                    setExceteBat(INSERT_ENTRY_SQL,params);
                }
            }
        }
    }

    private void setUpdateExcete(Long id) {
        DB.execute(DBRoute.of(SYS), UPDATESQL, new Object[]{id});
    }
    private void setExceteBat(String sql, List<Object[]> params) {
        DB.executeBatch(DBRoute.of(SYS), sql, params);
    }


}
