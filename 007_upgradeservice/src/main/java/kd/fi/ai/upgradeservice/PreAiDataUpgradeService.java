/*
 * Seeds preset data during an upgrade by running a bundled SQL script and importing a zip of
 * preset voucher templates into ai_vchtemplate, each only when its check finds the data absent and
 * the account table with a fixed id exists. beforeExecuteSqlWithResult calls preData, which forces
 * the ai_vchtemplate control strategy to "5" before both imports and restores the old value in a
 * finally block afterwards. checkNeedInsertData_vch must run before importVchtemplate because it
 * fills notNeedImport, the numbers the import skips. The numbers of imported templates collect in
 * needChangeDateAndCreator and are then stamped with a fixed creator and time.
 */
package kd.fi.ai.upgradeservice;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.convert.VchTemplateConvertHelper;
import kd.fi.ai.util.DapFileUtil;

/**
 * 升级 预置云星空件版科目 脚本 和 预置凭证模板
 */

public class PreAiDataUpgradeService implements IUpgradeService {
    /**
     * Shared logger; every failure inside this class is logged at info level except the date
     * parse, which is logged as an error.
     */
    private static final Log log = LogFactory.getLog(PreAiDataUpgradeService.class);

    /**
     * SQL script loaded by readSQLFile; each line of it is run as one statement.
     */
    private static final String fileName = "fi-ai-predata-xingkongqijianban.sql";
    /**
     * Zip of template entries read by importVchtemplate; only entries whose names end in ".xml"
     * are parsed.
     */
    private static final String fileName_vch = "fi-ai-predata-vchtemplate.zip";

    /**
     * Template numbers already present in t_ai_vchtemplate; checkNeedInsertData_vch replaces this
     * list, so it stays empty until that check has run.
     */
    private List<String> notNeedImport = new ArrayList<>(65);
    /**
     * Numbers of templates the import saves; it is filled only by importVchtemplate and read
     * afterwards by changeVchtemplateDateAndCreator.
     */
    private List<String> needChangeDateAndCreator = new ArrayList<>(65);

    /**
     * Entry point called by the upgrade framework; every exception thrown from preData becomes a
     * failed result carrying the full stack trace instead of propagating.
     */
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        try {
            preData();
            result.setSuccess(true);
            log.info("UPGRADE_VCHTEMPLATE_SUCCESS");
        } catch (Exception e) {
            result.setSuccess(false);
            log.info("UPGRADE_VCHTEMPLATE_ERROR");
            result.setErrorInfo("UPGRADE_VCHTEMPLATE_ERROR" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return result;
    }

    /**
     * Runs both guarded imports between changing and restoring the control strategy; if an import
     * throws, the strategy is still restored but the date and creator stamping is skipped because
     * the exception leaves before that step.
     */
    private void preData() {
        // Must run before the imports because it returns the previous strategy that the finally
        // block needs in order to restore it.
        Map<String, Object> changeVchTemplateControl = changeVchTemplateControl();
        try {
            if (checkNeedInsertData_km()) {
                List<String> sqlFile = readSQLFile(fileName);
                executeSqls(sqlFile);
            }
            if (checkNeedInsertData_vch()) {
                importVchtemplate(fileName_vch);
            }
        } finally {
            Object nc = changeVchTemplateControl.get("needChange");
            // The stored value is a Boolean, so this unboxes it; restoration happens only when the
            // strategy was actually changed, which leaves an existing "5" untouched.
            if ((Boolean) nc) {
                returnVchTemplateControl(changeVchTemplateControl);
            }
        }

        // Stamping happens after restoration and only when at least one template was queued for
        // saving.
        if (!needChangeDateAndCreator.isEmpty()) {
            changeVchtemplateDateAndCreator();
        }
    }

    /**
     * Rewrites the creator, modifier and both timestamps of each imported template by number in a
     * single batch on the "ai" route.
     */
    private void changeVchtemplateDateAndCreator() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Starts as the current time so that, if parsing below fails, the templates get the
        // current time instead.
        Date fixedDate = new Date();
        try {
            fixedDate = sdf.parse("2018-08-08  18:08:08");
        } catch (ParseException e) {
            log.error("--DAP--" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        Long creator = 1L;//导入的凭证模板 创建和修改人都是管理员.

        String sql = "update t_ai_vchtemplate set fcreatorid = ? , fcreatetime = ? , fmodifierid = ? , fmodifytime = ? where fnumber = ?";
        List<Object[]> params = new ArrayList<>(needChangeDateAndCreator.size());
        for (String ncd : needChangeDateAndCreator) {
            // Parameter order must match the placeholders: creator id, create time, modifier id,
            // modify time, then the number in the where clause.
            params.add(new Object[] { creator, fixedDate, creator, fixedDate, ncd });
        }
        DB.executeBatch(DBRoute.of("ai"), sql, params);
    }

    /**
     * Writes back the strategy value saved by changeVchTemplateControl, to the same table that
     * method changed.
     */
    private void returnVchTemplateControl(Map<String, Object> changeVchTemplateControl) {
        Boolean isEntry = (Boolean) changeVchTemplateControl.get("isEntry");
        String ctrl = (String) changeVchTemplateControl.get("ctrl");

        Long entryid = 0L;
        // Both flags are unboxed Booleans from the map; entryid is only read when a detail row was
        // found, because otherwise it was stored as null.
        if (isEntry) {
            entryid = (Long) changeVchTemplateControl.get("entryid");
        }

        String sql = "";
        if (isEntry) {
            sql = "update T_BD_CtrlStrategyDetail set FCtrlStrategy = ? where fid = ?";
            DB.execute(DBRoute.of("sys"), sql, new Object[] { ctrl, entryid });
        } else {
            sql = "update T_BD_DefaultCtrlStrategy set FDefaultCtrlStrategy = ? where fbasedataid = 'ai_vchtemplate';";
            DB.execute(DBRoute.of("sys"), sql, new Object[] { ctrl });
        }
    }

    /**
     * Reads the current strategy for ai_vchtemplate, sets it to "5" if it differs, and returns
     * isEntry, needChange, ctrl and entryid so that returnVchTemplateControl can undo the change.
     */
    private Map<String, Object> changeVchTemplateControl() {
        String sql = "select b.fid id from t_bd_basedataview a left join T_BD_CtrlStrategy b on b.FBaseDataViewID = a.fid where a.fbasedataid = 'ai_vchtemplate' and b.FCUID = '100000';";
        Long entryid = null;
        String ctrl = "";

        try (DataSet queryDataSet = DB.queryDataSet(PreAiDataUpgradeService.class.getName(), DBRoute.of("sys"), sql);) {
            // If several rows match, the last one read wins; with no rows entryid stays null and
            // the default-strategy table is used instead.
            for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext();) {
                Row row = iterator.next();
                entryid = row.getLong("id");
            }
        }
        Boolean isEntry = (entryid != null);
        if (isEntry) {
            sql = "select FCtrlStrategy ct from T_BD_CtrlStrategyDetail where fid = ?";
            try (DataSet queryDataSet = DB.queryDataSet(PreAiDataUpgradeService.class.getName(), DBRoute.of("sys"), sql,
                    new Object[] { entryid });) {
                for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext();) {
                    Row row = iterator.next();
                    ctrl = row.getString("ct");
                }
            }
        } else {
            sql = "select FDefaultCtrlStrategy ct from T_BD_DefaultCtrlStrategy where fbasedataid = 'ai_vchtemplate';";
            try (DataSet queryDataSet = DB.queryDataSet(PreAiDataUpgradeService.class.getName(), DBRoute.of("sys"), sql);) {
                for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext();) {
                    Row row = iterator.next();
                    ctrl = row.getString("ct");
                }
            }
        }

        // When no row supplies a value, ctrl stays the empty string, which counts as different
        // from "5"; the update below is issued, and restoration later writes the empty string
        // back.
        boolean needChange = !ctrl.equals("5");
        if (needChange) {
            if (isEntry) {
                sql = "update T_BD_CtrlStrategyDetail set FCtrlStrategy = '5' where fid = ?";
                DB.execute(DBRoute.of("sys"), sql, new Object[] { entryid });
            } else {
                sql = "update T_BD_DefaultCtrlStrategy set FDefaultCtrlStrategy = '5' where fbasedataid = 'ai_vchtemplate';";
                DB.execute(DBRoute.of("sys"), sql);
            }
        }
        // Keys read by preData and returnVchTemplateControl; entryid may be null here when isEntry
        // is false.
        Map<String, Object> result = new HashMap<>(4);
        result.put("isEntry", isEntry);
        result.put("needChange", needChange);
        result.put("ctrl", ctrl);
        result.put("entryid", entryid);
        return result;
    }

    /**
     * 判断是否需要导入预置凭证模板
     * <p>
     * 预置模板未全部存在且预置科目表存在时需要导入；已存在的模板记入不需导入的列表
     */
    private boolean checkNeedInsertData_vch() {
        // The list holds 65 preset numbers; the check compares how many of them are stored against
        // that count.
        List<Object> numbercol = getVchNumber();

        List<String> result = new ArrayList<>(65);
        SqlBuilder sbf = new SqlBuilder();
        sbf.append("select fnumber,fid from t_ai_vchtemplate where ");
        sbf.appendIn("fnumber", numbercol);
        // The row count decides the answer: with 65 numbers and only 60 found, existsVch is false
        // and an import is needed.
        try (DataSet queryDataSet = DB.queryDataSet("", DBRoute.of("fi"), sbf);) {
            for (Iterator<Row> iterator = queryDataSet.iterator(); iterator.hasNext();) {
                Row row = iterator.next();
                result.add(row.getString("fnumber"));
            }
        }

        boolean existsVch = (result.size() == numbercol.size());

        // Kept for importVchtemplate, which skips every template whose number appears here, so
        // only the missing presets are saved.
        notNeedImport = result;

        boolean existsAt = QueryServiceHelper.exists("bd_accounttable", Long.valueOf(1318154893474663424L));

        return !existsVch && existsAt;
    }

    /**
     * 判断是否需要导入预置科目
     * <p>
     * 任一预置数据存在视为导入完成；预置科目表不存在时不导入
     */
    private boolean checkNeedInsertData_km() {
        // Finding any one of these six ids in ai_accountmaptype is taken to mean the script has
        // already been applied.
        long[] ids = new long[] { 1332643022466189312L, 1342772280308008960L, 1342772282765871104L, 1332621648066513920L, 1336934089269184512L, 1336982180965911552L };
        boolean existsKm = QueryServiceHelper.exists("ai_accountmaptype", new QFilter("id", "in", ids).toArray());

        boolean existsAt = QueryServiceHelper.exists("bd_accounttable", Long.valueOf(1318154893474663424L));

        return !existsKm && existsAt;
    }

    /**
     * Returns the trimmed lines of the named file, or an empty list if it can't be opened or read;
     * an empty list makes executeSqls do nothing.
     */
    private List<String> readSQLFile(String filename) {

        // Frame 0 is getStackTrace and frame 1 is this method, so along the call path preData,
        // beforeExecuteSqlWithResult the frame at index 3 is beforeExecuteSqlWithResult, and this
        // class's resources are used.
        String className = Thread.currentThread().getStackTrace()[3].getClassName();
        List<String> result = new ArrayList<>(100);

        // 本地文件安装
        InputStream sqlFileStream = null;
        String path = "/D:/2022-03-10-patch/310new-patch-code/fi-ai-upgradeservice";
        try {
            // A failure here is ignored on purpose, leaving the stream null so the classpath
            // lookup below is tried.
            sqlFileStream = new FileInputStream(path + "/src/main/java/resources/" + filename);
        } catch (Exception ignored) {
        }

        if (sqlFileStream == null) {
            try {
                // 从调用方类路径下的resources目录读取
                sqlFileStream = Class.forName(className).getResourceAsStream("/resources/" + filename);
            } catch (Exception e) {
                log.info("--DAP--" + ExceptionUtils.getExceptionStackTraceMessage(e));
                // An unknown class name ends reading with an empty result.
                return result;
            }
        }

        // getResourceAsStream returns null for a missing resource; the method then returns the
        // empty list without reading.
        if (sqlFileStream != null)
            try (InputStreamReader isr = new InputStreamReader(sqlFileStream, "UTF-8");
                    BufferedReader br = new BufferedReader(isr);) {
                String line = "";
                while ((line = br.readLine()) != null) {
                    // Lines are trimmed before they are stored, so indented "--" lines are still
                    // recognised as comments and whitespace-only lines become empty ones that get
                    // skipped.
                    line = line.trim();
                    result.add(line);
                }
            } catch (Exception e) {
                log.info("--DAP--" + ExceptionUtils.getExceptionStackTraceMessage(e));
            } finally {
                if (sqlFileStream != null) {
                    try {
                        sqlFileStream.close();
                    } catch (IOException e) {
                        log.info("--updatevchtemplate--" + ExceptionUtils.getExceptionStackTraceMessage(e));
                    }
                }
            }
        return result;
    }

    /**
     * Each non-empty line that does not start with "--" is executed on its own, so the script must
     * hold one complete statement per line.
     */
    private static void executeSqls(List<String> sqlLst) {
        for (String sql : sqlLst) {
            if (sql.length() == 0) {
                continue;
            }
            if (sql.startsWith("--")) {
                // 注释文本跳过
                continue;
            }
            excsql(sql);// 遍历执行每个sql语句
        }
    }

    private static void excsql(String sql) {
        DB.execute(DBRoute.of("ai"), sql);
    }

    /**
     * Parses each ".xml" entry of the zip into an ai_vchtemplate object, copies it into a fresh
     * object, and saves it under organisation 100000 unless its number is in notNeedImport.
     */
    private void importVchtemplate(String file) {
        final int limitSize = 1024 * 1024 * 5;
        final String jsonFileSuffix = ".xml";

        // Sets organisation 100000 on DapFileUtil before any entry is parsed.
        DapFileUtil.setOrgId(100000L);

        ZipEntry zipEntry = null;
        ZipInputStream zipIn = null;
        try {
            InputStream in = null;
            try {
                // 本地文件安装
                String path = "/D:/2022-03-10-patch/310new-patch-code/fi-ai-upgradeservice/";
                String newPath = path + "src/main/java/resources/" + file;
                in = new BufferedInputStream(new FileInputStream(newPath));
                zipIn = new ZipInputStream(in);
            } catch (Exception e) {
                // 正常环境安装
                Class clazz = null;
                // As in readSQLFile, frame 3 along this call path is beforeExecuteSqlWithResult,
                // so the resource comes from this class's classpath.
                String className = Thread.currentThread().getStackTrace()[3].getClassName();
                clazz = Class.forName(className);
                String newFileName = "/resources/" + file;
                in = clazz.getResourceAsStream(newFileName);
                zipIn = new ZipInputStream(in);
            }
        } catch (Exception e) {
            log.info("--updatevchtemplate--" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        try {
            // If neither source could be opened, zipIn remains null and nothing is imported.
            if (zipIn == null) {
                return;
            }

            while ((zipEntry = zipIn.getNextEntry()) != null) {
                // 跳过目录
                if (zipEntry.isDirectory()) {
                    continue;
                }
                String metaName = zipEntry.getName();

                int len = 0, readLength = 0;
                // A fresh 5 MiB buffer (5,242,880 bytes) is allocated for every file entry, and
                // each entry must fit inside it.
                byte[] buf = new byte[limitSize];
                if (metaName.endsWith(jsonFileSuffix)) {
                    // Reads one byte at a time until read returns -1, which for ZipInputStream
                    // marks the end of the current entry rather than of the whole zip.
                    while ((readLength = zipIn.read()) != -1) {
                        buf[len++] = (byte) readLength;
                    }
                    // The bytes are decoded as UTF-8, as DapFileUtil writes exported templates.
                    String content = new String(buf, 0, len, "UTF-8");
                    // A null result means the XML could not be turned into a template, and the
                    // entry is skipped without being recorded.
                    DynamicObject template = (DynamicObject) VchTemplateConvertHelper.formatXML("ai_vchtemplate", content);
                    if (template == null) {
                        continue;// xml无效
                    }
                    if (notNeedImport.contains(template.getString("number"))) {
                        continue;//该凭证模板已存在
                    }
                    // The number is recorded as read from the file, before any "#" suffix is added
                    // below.
                    needChangeDateAndCreator.add(template.getString("number"));
                    DataEntityPropertyCollection properties = template.getDynamicObjectType().getProperties();
                    DynamicObject newTemp = createDynamicObject(template);
                    for (IDataEntityProperty prop : properties) {
                        // The primary key is not copied, so the new object does not take the id
                        // stored in the file.
                        if (template.getDynamicObjectType().getPrimaryKey().equals(prop)) {
                            continue;
                        } else if (prop instanceof DynamicLocaleProperty) {
                            // 跳过此属性
                        } else if (prop instanceof MuliLangTextProp) {
                            // 复制多语言文本
                            ILocaleString value = ((ILocaleString) template.get(prop));
                            // Only the English, Simplified Chinese and Traditional Chinese values
                            // are carried over to the new text.
                            LocaleString newLoc = TypesContainer.createInstance(LocaleString.class);
                            newLoc.setLocaleValue_en(value.getLocaleValue_en());
                            newLoc.setLocaleValue_zh_CN(value.getLocaleValue_zh_CN());
                            newLoc.setLocaleValue_zh_TW(value.getLocaleValue_zh_TW());
                            newTemp.set(prop, newLoc);
                        } else if (prop instanceof MulBasedataProp) {
                            // 抹除已存在的分录id，并重新设置基础数据，以便作为新数据保存
                            DynamicObjectCollection baseDataCollection = ((DynamicObjectCollection) template.get(prop));
                            for (DynamicObject d : baseDataCollection) {
                                // Each row's pkid is cleared and its base data id and object are
                                // set to null and then set back to the values read just before.
                                d.set("pkid", null);
                                Object baseid = d.get("fbasedataid_id");
                                d.set("fbasedataid_id", null);
                                d.set("fbasedataid_id", baseid);
                                Object basedata = d.get("fbasedataid");
                                d.set("fbasedataid", null);
                                d.set("fbasedataid", basedata);
                            }
                            newTemp.set(prop, baseDataCollection);
                        } else {
                            // 其他属性直接复制
                            newTemp.set(prop, template.get(prop));
                        }
                    }
                    // 清空控制策略
                    newTemp.set("ctrlstrategy", "");
                    // 编码已存在时在末尾追加#，并同步修改模板fxml中的编码
                    String billno = newTemp.getString("number");
                    // Example: if AP004 already exists the copy becomes AP004#, and
                    // createNewBillNo keeps appending "#" until the number is free.
                    if (QueryServiceHelper.exists("ai_vchtemplate", new QFilter[] { new QFilter("number", "=", billno) })) {
                        newTemp.set("number", billno + "#");
                        // 模板编码已存在后，给预置的模板fxml 中的 number 转为新编码
                        createNewBillNo(newTemp);
                    }
                    // Both the creating and the owning organisation are set to an org object
                    // holding only id 100000.
                    DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
                    org.set("id", Long.valueOf(100000L));
                    newTemp.set("createorg", org);
                    newTemp.set("org", org);
                    OperationServiceHelper.executeOperate("save", "ai_vchtemplate", new DynamicObject[] { newTemp }, OperateOption.create());
                }
            }
        } catch (IOException e) {
            log.info("--updatevchtemplate--" + ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            if (zipIn != null) {
                try {
                    zipIn.close();
                } catch (IOException e) {
                    log.info("--updatevchtemplate--" + ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        }
    }

    /**
     * Creates an empty object of the same dynamic type as the parsed template, and every copied
     * property goes into it.
     */
    private static DynamicObject createDynamicObject(DynamicObject template) {
        ORM orm = ORM.create();
        return orm.newDynamicObject(template.getDynamicObjectType());
    }

    /**
     * 凭证模板编码已经存在后，给预置的模板fxml 中的 number 转为新编码
     *
     * @param newTemp
     *            DynamicObject
     */
    private static void createNewBillNo(DynamicObject newTemp) {
        String billno = newTemp.getString("number");
        if (QueryServiceHelper.exists("ai_vchtemplate", new QFilter[] { new QFilter("number", "=", billno) })) {
            newTemp.set("number", billno + "#");
            createNewBillNo(newTemp);
        } else {
            String toJson = newTemp.getString("fxml");
            ILocaleValue<String> langJsons = (ILocaleValue) newTemp.get("fxmllang");
            VCHTemplate vchTemplate = VCHTemplate.deserializeFromString(toJson, langJsons);
            vchTemplate.setBillNo(billno);
            Map<String, String> jsonDatas = vchTemplate.serializeToString();
            newTemp.set("fxml", jsonDatas.get("json"));
        }
    }

    /**
     * Returns the 65 preset template numbers that checkNeedInsertData_vch looks up in
     * t_ai_vchtemplate.
     */
    private static List<Object> getVchNumber() {
        List<Object> numbercol = new ArrayList<>(65);
        numbercol.add("AP004");
        numbercol.add("CH017");
        numbercol.add("GDZC003");
        numbercol.add("CH002");
        numbercol.add("GDZC004");
        numbercol.add("GDZC005");
        numbercol.add("GDZC006");
        numbercol.add("AR002");
        numbercol.add("AR006");
        numbercol.add("CH006");
        numbercol.add("CH019");
        numbercol.add("CH018");
        numbercol.add("GDZC002");
        numbercol.add("AP005");
        numbercol.add("AP008");
        numbercol.add("AR001");
        numbercol.add("AR007");
        numbercol.add("CN001");
        numbercol.add("CN008");
        numbercol.add("PJ001");
        numbercol.add("FYHS003");
        numbercol.add("GDZC007");
        numbercol.add("GDZC008");
        numbercol.add("FYHS004");
        numbercol.add("FYHS006");
        numbercol.add("CN011");
        numbercol.add("FYHS007");
        numbercol.add("FYHS002");
        numbercol.add("FYHS001");
        numbercol.add("CN002");
        numbercol.add("CH012");
        numbercol.add("CH014");
        numbercol.add("CH001");
        numbercol.add("AP006");
        numbercol.add("CH013");
        numbercol.add("CH003");
        numbercol.add("CH004");
        numbercol.add("CH007");
        numbercol.add("CH008");
        numbercol.add("CH009");
        numbercol.add("CH011");
        numbercol.add("CN006");
        numbercol.add("AP007");
        numbercol.add("AP003");
        numbercol.add("CH005");
        numbercol.add("CH015");
        numbercol.add("AR003");
        numbercol.add("AR004");
        numbercol.add("CN003");
        numbercol.add("CN005");
        numbercol.add("CN007");
        numbercol.add("CN010");
        numbercol.add("CN012");
        numbercol.add("CN013");
        numbercol.add("CN004");
        numbercol.add("CH010");
        numbercol.add("FYHS005");
        numbercol.add("GDZC001");
        numbercol.add("AP001");
        numbercol.add("CH021");
        numbercol.add("FYHS008");
        numbercol.add("AP002");
        numbercol.add("CN009");
        numbercol.add("CH020");
        numbercol.add("CH016");
        return numbercol;
    }

}
