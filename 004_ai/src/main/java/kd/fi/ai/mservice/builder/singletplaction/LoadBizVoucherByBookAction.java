/*
 * Looks up the ids of business vouchers already recorded for this book and selected period from
 * the listed source bills. It appends them to the template result's history list, then logs how
 * many were found.
 */
package kd.fi.ai.mservice.builder.singletplaction;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class LoadBizVoucherByBookAction extends AbstractSingleTemplateAction {
    @Override
    protected void DoAction() {
        super.DoAction();
        WriteInfoLog(ResManager.loadKDString("开始加载本账簿下的业务凭证", "LoadBizVoucherByBookAction_0","fi-ai-mservice"));
        List<Long> bizVoucherIds = LoadBizVoucherIds();
        this.templateResult.getHistBizVoucherIds().addAll(bizVoucherIds);

        String logMessage = ResManager.loadKDString("共加载业务凭证数量：{0}", "LoadBizVoucherByBookAction_1","fi-ai-mservice");
        logMessage = MessageFormat.format(logMessage,bizVoucherIds.size());
        WriteInfoLog(logMessage);
    }


    private List<Long> LoadBizVoucherIds() {
        // The book and period ids are concatenated into the SQL, while the entity number is bound
        // to the single ? placeholder. The text ends in "and" so that the IN clause appended next
        // completes it. Only rows with fbuildglvoucher '0' match.
        String ss = "select fid from t_ai_bizvoucher where fbookid = " + this.templateContext.getBook().getBookId()
                + " and fperiodid = "+ this.templateContext.getBook().getSelectPeriodId() +
                " and fsourcebill = ?" +
                " and fbuildglvoucher = '"+"0" + "' and";
        SqlBuilder sbd = new SqlBuilder();
        List<Object> collect = this.templateContext.getSourceBill().getBillIds().stream().map(v -> (Object) v).collect(Collectors.toList());

        sbd.append(ss, this.templateContext.getSourceBill().getEntityNumber()).appendIn("fsourcebillid", collect);
        List<Long> bizVoucherIds = new ArrayList<>(16);
        // The query runs on the ai route, and try-with-resources closes the DataSet even if
        // reading a row fails.
        try (DataSet queryDataSet = DB.queryDataSet("aa", DBRoute.of("ai"), sbd)) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while(iterator.hasNext()){
                bizVoucherIds.add(iterator.next().getLong("fid"));
            }
        }
        return bizVoucherIds;
    }

}
