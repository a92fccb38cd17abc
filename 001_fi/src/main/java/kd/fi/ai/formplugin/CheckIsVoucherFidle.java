/*
 * Sets a chosen column to '1' in the main table of a chosen bill type for bills recorded in
 * t_ai_daptracker, triggered by the "buttonap" button. The bill type, column and optional bill
 * number come from the form model. With a bill number, one bill is updated. Without one, every
 * tracked bill of that type is updated in batches. The outcome, either a result flag or the text
 * "not data。", is shown as a message.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;

public class CheckIsVoucherFidle extends AbstractFormPlugin {
    
    @Override
    public void initialize() {
        super.initialize();
    }
 
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btn = (Button) getControl("buttonap");
        btn.addClickListener(this);
    }
 
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key){
            case "buttonap":
                Object size = checkData();
                getView().showMessage(size.toString());
                break;
        }
    }


    private Object checkData() {
        Object bt = getModel().getValue("billtype");
        Object field = getModel().getValue("field");
        Object billno = getModel().getValue("billno");
        if(bt != "" && field != ""){
            // The database route and table name come from the bill type's entity metadata, so the
            // update goes to the database that stores that bill.
            String dbr = EntityMetadataCache.getDataEntityType(bt.toString()).getDBRouteKey();
            String table = EntityMetadataCache.getDataEntityType(bt.toString()).getAlias();
            String fieldname = field.toString();
            String billtype = bt.toString();
            // The column name must match a property alias of the entity before it is placed into
            // the update statement; otherwise nothing is updated.
            if(!isColumnOf(billtype, fieldname)){
                return "not data。";
            }
            if(billno != null && billno != ""){
                // A Long bill number is used directly as the bill id. Any other value is looked up
                // through the bill's number field, and its id is kept only if a tracker row exists
                // for it. When several rows match, the last one read wins.
                Long sid= 0L;
                if(billno instanceof Long){
                    sid = Long.parseLong(billno.toString());
                }else{
                    String no = billno.toString();
                    String billnoName = DapBuildVoucherCommonUtil.getBillNoFormBill(billtype);
                    DynamicObject single = BusinessDataServiceHelper.loadSingle(billtype, "id,"+billnoName, (new QFilter(billnoName, QCP.equals, no)).toArray());
                    if(single != null){
                        long id = single.getLong("id");
                        String sql = "select fsourcebillid from t_ai_daptracker where fbilltype = ? and fsourcebillid = ?";
                        try(DataSet queryDataSet = DB.queryDataSet(CheckIsVoucherFidle.class.getName(), DBRoute.of("fi"),sql, new Object[]{billtype, id})){
                            Iterator<Row> iterator = queryDataSet.iterator();
                            while (iterator.hasNext()) {
                                Row next = iterator.next();
                                sid  = next.getLong("fsourcebillid");
                            }
                        }
                    }
                }
                // An id of 0 means no bill was found or it is not tracked, so nothing is updated.
                if(sid != 0){
                    String sql = "update " +table+ " set "+fieldname+ "= '1' where fid = ?";
                    boolean execute = DB.execute(DBRoute.of(dbr), sql, new Object[]{sid});
                    return execute;
                }
                return "not data。";
            }else{
                // The loop reads while the counter is at most 100000, so it collects at most
                // 100001 source ids.
                List<Object> sids = new ArrayList<>(10000);
                int index = 0;
                String sql = "select fsourcebillid from t_ai_daptracker where fbilltype = ?";
                try(DataSet queryDataSet = DB.queryDataSet(CheckIsVoucherFidle.class.getName(), DBRoute.of("fi"),sql, new Object[]{billtype})){
                    Iterator<Row> iterator = queryDataSet.iterator();
                    while (iterator.hasNext() && index <= 100000) {
                        Row next = iterator.next();
                        Long id = next.getLong("fsourcebillid");
                        sids.add(id);
                        index ++;
                    }
                }
                // Ids go into batches of 1000, each joined with commas into an IN list. For
                // example, ids 11 and 12 become "11,12". An empty batch falls back to "0".
                List<List<Object>> splitbatch = kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil.splitbatch(sids, 1000);
                boolean result = false;
                for (List<Object> ids:splitbatch){
                    StringBuilder idstring = new StringBuilder();
                    for (Object id : ids) {
                        idstring.append(id);
                        idstring.append(",");
                    }
                    String string = idstring.length() > 1 ? idstring.substring(0, idstring.length() - 1):"0";

                    sql = "update " +table+ " set "+fieldname+ "= '1' where fid in ("+ string +")";
                    // result is overwritten by each batch, so only the last batch's outcome is
                    // returned, and false is returned if no batch runs.
                    result = wrapSql(dbr,sql);
                }
                return result;
            }

        }
        return "not data。";
    }

    /**
     * Compares the column against every property alias of the entity, ignoring case.
     */
    private boolean isColumnOf(String entityName, String column) {
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityName).getProperties()) {
            if (column.equalsIgnoreCase(property.getAlias())) {
                return true;
            }
        }
        return false;
    }

    private boolean wrapSql(String db,String sql){
        return DB.execute(DBRoute.of(db), sql);
    }

}
