/*
 * Copies voucher-tracking rows from bills of one bill type ("main") to related bills of another
 * ("reloper"), triggered by the "check" button. Entry rows pair main bill numbers with reloper
 * bill numbers, and both sides are resolved to ids. The t_ai_daptracker rows of the main bills are
 * then read, and each one whose main bill has a loaded reloper partner is inserted again with the
 * same voucher data. In the copy, the source bill id becomes the partner's id and the bill type
 * becomes the reloper type. The number of inserted rows is shown in the message.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.util.StringUtil;

public class CheckRebillToDapTrackerData extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btn = (Button) getControl("check");
        btn.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key){
            case "check":
                Object size = checkData();
                getView().showMessage("success!" + "   size:"+size);
                break;

        }

    }

    private Object checkData() {
        IDataModel model = getModel();
        // Both bill types must be chosen; otherwise an error notification is shown and 0 is
        // returned.
        DynamicObject m = (DynamicObject) model.getValue("main");
        DynamicObject r = (DynamicObject) model.getValue("reloper");
        if(m == null || r == null){
            getView().showErrorNotification("A!!!");
            return 0;
        }
        //分录数据
        List<String> mainnocol = new ArrayList<>(8);
        List<String> relopernocol = new ArrayList<>(8);
        Map<String,String> mainAndreloper = new HashMap<>(8);

        DynamicObjectCollection entries = model.getEntryEntity("entryentity");
        for (DynamicObject e : entries) {
            String mn = e.getString("mainno");
            String rn = e.getString("reloperno");
            // Rows missing either number are skipped. If a main number repeats, the last pairing
            // in mainAndreloper wins.
            if(StringUtil.isEmpty(mn) || StringUtil.isEmpty(rn)){
                continue;
            }
            mainnocol.add(mn);
            relopernocol.add(rn);
            mainAndreloper.put(mn,rn);
        }

        Map<Long,String> mlcol = new HashMap<>(8) ;
        Map<String,Long> rlcol = new HashMap<>(8) ;
        // The selected bill-type objects supply the entity names through their primary keys, and
        // bills of each type are loaded by number.
        Collection<DynamicObject> mls = BusinessDataServiceHelper.loadFromCache(m.getPkValue().toString(), "id,billno", new QFilter("billno", QCP.in, mainnocol).toArray()).values();
        Collection<DynamicObject> rls = BusinessDataServiceHelper.loadFromCache(r.getPkValue().toString(), "id,billno", new QFilter("billno", QCP.in, relopernocol).toArray()).values();
        Set<Long> sids = new HashSet<>(16);
        for (DynamicObject ml : mls) {
            mlcol.put(ml.getLong("id"),ml.getString("billno"));
            sids.add(ml.getLong("id"));
        }
        for (DynamicObject rl : rls) {
            rlcol.put(rl.getString("billno"),rl.getLong("id"));
        }

        List<Object[]> params = new ArrayList<>(rlcol.size());
        String insertsql = "insert into t_ai_daptracker(fid,fvoucherid,fsourcebillid,fcreatedate,fvchtemplateid,forgid,fbooktypeid,fperiodid,foper,fbilltype) values (?,?,?,?,?,?,?,?,?,?)";
        int i = 0;
        // Ids are allocated before the tracker rows are counted. Because i is incremented before
        // use, the first id of the first batch is skipped. For example, with 2 reloper bills, 10
        // ids are allocated, rows 1 to 9 use tad[1] to tad[9], and the 10th row gets tad[0] of a
        // fresh batch.
        long[] tad = DB.genLongIds("t_ai_daptracker", rlcol.size() + 8);
        // If none of the entered main numbers resolved to a bill, there is nothing to copy.
        if(sids.isEmpty()){
            return  0;
        }
        SqlBuilder sbd = new SqlBuilder();
        sbd.append("select fvoucherid,fsourcebillid,fcreatedate,fvchtemplateid,forgid,fbooktypeid,fperiodid,foper from t_ai_daptracker where ");
        sbd.appendIn("fsourcebillid",sids.toArray());
        try(DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.AiAddDaptrackerPlugin", DBRoute.of("fi"),sbd)){
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                // The index runs over tracker rows, not bills, so a fresh batch of ids is
                // allocated whenever the current one runs out.
                i++;
                if (i >= tad.length) {
                    tad = DB.genLongIds("t_ai_daptracker", rlcol.size() + 8);
                    i = 0;
                }
                //对应的原始单据
                Long sid = next.getLong("fsourcebillid");
                //原始单据编号
                String mlnum = mlcol.get(sid);
                // 当前原始单据编号对应的上游的编号
                String rlnum = mainAndreloper.get(mlnum);
                // A main bill with several tracker rows produces one copy per row, and rows whose
                // paired reloper bill was not loaded are skipped.
                if (rlcol.get(rlnum) == null) {
                    continue;
                }
                // rlcol : <上游单据编号,上游单号id>  返回符合要求的上游单据id
                params.add(new Object[]{tad[i], next.get("fvoucherid"), rlcol.get(rlnum), next.get("fcreatedate"), next.get("fvchtemplateid"), next.get("forgid"), next.get("fbooktypeid"), next.get("fperiodid"), next.get("foper"), r.getPkValue().toString()});
            }
        }
        // All copies go in one batch insert, and the count returned is the number of rows
        // inserted.
        if(!params.isEmpty()){
            DB.executeBatch(DBRoute.of("fi"), insertsql, params);
            return params.size();
        }
        return 0;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }
}
