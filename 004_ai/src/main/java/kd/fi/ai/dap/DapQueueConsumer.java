/*
 * Consumes queue messages that carry a bill entity key, a list of bill IDs and an optional
 * operation key, and generates vouchers for those bills. When an operation key is present, it
 * first requires exactly one enabled voucher template to match the bills. Generation then goes
 * through the bill's own generate-voucher operation if it has one, otherwise through the real-time
 * build service. Both paths retry the unfinished IDs up to three times with growing pauses. A bill
 * counts as finished from the operation result, the build report, or an existing ai_daptracker
 * record. The message is acknowledged in every case, and the last failure message is reported
 * once.
 */
package kd.fi.ai.dap;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.operation.DapOperationResultHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.IBuildVchReporter;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.reporter.BuildVchReporter;
import kd.fi.ai.mservice.service.BuildVoucherServiceImpl;
import kd.fi.ai.mservice.service.helper.SelectTemplateUtil;
import kd.fi.ai.service.BuildVoucherService;

/**
 * <h1>凭证生成队列消息消费者</h1>
 * <p>接收单据实体类型与主键列表的队列消息，为这些单据生成凭证</p>
 *
 */
public class DapQueueConsumer implements MessageConsumer {

    private static Log logger = LogFactory.getLog(DapQueueConsumer.class);

    /**
     * 消费单据操作消息并生成凭证，多次重试后仍未成功的单据记录日志
     */
    @Override
    public void onMessage(Object msg, String messageId, boolean resend, MessageAcker acker) {
        try {
            // A payload that is not a Map does nothing, but is still acknowledged by the finally
            // block.
            if (msg instanceof Map) {
                // 获取上游业务单据ID列表
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) msg;
                @SuppressWarnings("unchecked")
                List<Object> successPkIds = (List<Object>) map.get("billIds");
                // An empty ID list ends processing at once. The finally block acknowledges the
                // message again after this ack.
                if (successPkIds.isEmpty()) {
                    acker.ack(messageId);
                    return;
                }
                String billTypeKey = (String) map.get("billEntity");

                // operateKey may be null. It is passed on as the operation key to both generation
                // paths.
                Object operateKey = map.get("operationKey");
                // 如果传入了操作编码，另外校验已经启用的凭证模板配置是否包含该单据并需要进行生成凭证。
                // 只有唯一匹配的凭证模板时才继续生成凭证。
                if (operateKey != null) {
                    //检验是否存在调用当前单据类型，针对当前操作的凭证模板
                    QFilter billTypeFilter = new QFilter("fsourcebill", "=", billTypeKey);
                    QFilter enableFilter = new QFilter("enable", "!=", "0");
                    QFilter operFilter = new QFilter("oper", "=", operateKey);
                    // 获取调用当前单据类型的所有凭证模板
                    QFilter billDataFilter = SelectTemplateUtil.getVchTemplateBillFilter(DapCache.getDapConfigCache(billTypeKey), successPkIds);

                    DynamicObject[] tpo = BusinessDataServiceHelper.load("ai_vchtemplate",
                            "id,createorg,fxml", new QFilter[]{enableFilter, billTypeFilter, operFilter, billDataFilter});
                    // Zero or several matching templates stop processing without generating
                    // anything. The message is still acknowledged, so it is not redelivered.
                    if (tpo == null || tpo.length != 1) {
                        return;
                    }
                    // 在这些凭证模板中，筛选出适合当前单据的凭证模板，并再次校验不会出现多条
                    DynamicObject[] tps = SelectTemplateUtil.getBillValidTemplates(billTypeKey, successPkIds, tpo);
                    // The single template is checked again against the actual bill data. Any
                    // result other than exactly one template ends processing silently.
                    if (tps == null || tps.length != 1) {
                        return;
                    }
                }

                BuildVoucherService mservice = new BuildVoucherServiceImpl();

                Set<Long> pkset = new HashSet<>();
                // Bill IDs are cast to Long here. That cast only holds if the producer put Long
                // values into billIds.
                successPkIds.forEach(pkId -> pkset.add((Long) pkId));
                List<Map<String, Object>> opts = EntityMetadataCache.getDataEntityOperate(billTypeKey);
                boolean hasGenerateVoucherOpt = false;//判断单据是否有生成凭证操作
                String genVoucherOptName = "generatevoucher";
                // The operation type is matched case-insensitively. If several operations match,
                // the key of the last one wins. Otherwise the default "generatevoucher" name stays
                // in place.
                for (Map<String, Object> opt : opts) {
                    String optKey = (String) opt.get("type");
                    if (optKey.equalsIgnoreCase("generatevoucher")) {
                        hasGenerateVoucherOpt = true;
                        genVoucherOptName = (String) opt.get("key");
                    }
                }
                String resultStr = null;

                //单据有生成凭证操作走生成凭证操作，没有的话调用实时生成凭证服务
                if (hasGenerateVoucherOpt) {
                    // These variables mark the call as a real-time build for the triggering
                    // operation, with build type "1". The same value is passed to the service path
                    // in its params map.
                    OperateOption op = OperateOption.create();
                    op.setVariableValue("onTime", "true");
                    op.setVariableValue("onTimeOperateKey", (String) operateKey);
                    op.setVariableValue("BuildVoucherType", "1");
                    // Retry schedule: waitSec 1 runs at once, 3 sleeps 3 s, and 5 sleeps 5 s. At 7
                    // it exceeds maxWait, so the remaining IDs are logged and the loop ends. That
                    // gives at most three attempts.
                    int waitSec = 1, maxWait = 5;//等待时长
                    Set<Object> succIds = new HashSet<>(1);
                    Set<Long> toGenVchBillIds = new HashSet<>(pkset);
                    // The loop ends once the IDs counted as finished cover the current pending
                    // set. The pending set shrinks at the start of each pass, so every attempt
                    // only resubmits the bills that have not finished.
                    while (succIds.size() < toGenVchBillIds.size()) {
                        // 计算出未成功的id
                        toGenVchBillIds.removeAll(succIds);
                        if (waitSec > maxWait) {
                            logger.info("DapQueueConsumer部分数据多次重试未生成凭证：" + toGenVchBillIds);
                            break;
                        }

                        try {
                            if (waitSec > 1) {
                                Thread.sleep(1000 * waitSec);
                            }
                        } catch (InterruptedException e) {
                            logger.info("context" + e);
                        }
                        OperationResult operateResult = OperationServiceHelper.executeOperate(
                                genVoucherOptName, billTypeKey, toGenVchBillIds.toArray(), op);

                        // resultStr holds only the last attempt's message. A final successful
                        // attempt clears it, so no error is reported.
                        if (!operateResult.isSuccess()) {
                            resultStr = operateResult.getMessage();
                        } else {
                            resultStr = null;
                        }

                        //通过生成凭证返回的操作结果获取成功ID和错误信息
                        succIds = new HashSet<Object>(operateResult.getSuccessPkIds());
                        // 除单据锁定外的错误不再重试，锁定的单据留待下次重试
                        Set<Object> noLockIds = operateResult.getAllErrorInfo().stream()
                                .filter(errInfo -> !errInfo.getMessage().contains(ResManager.loadKDString("锁定",
                                        "BuildVoucherServiceImpl_2", "fi-ai-mservice", new Object[0])))
                                .map(errInfo -> errInfo.getPkValue())
                                .collect(Collectors.toSet());
                        succIds.addAll(noLockIds);
                        // 成功数量不够时，再查ai_daptracker中已有记录的单据
                        if (succIds.size() < toGenVchBillIds.size()) {
                            try (DataSet ds = QueryServiceHelper.queryDataSet(DapOperationResultHelper.class.getName(),
                                    "ai_daptracker", "id,sourcebillid",
                                    new QFilter[]{
                                            new QFilter("sourcebillid", "in", toGenVchBillIds),
                                            new QFilter("billtype", "=", billTypeKey)

                                    }, null)) {
                                for (final Row row : ds) {
                                    succIds.add(row.getLong("sourcebillid"));
                                }
                            }
                        }
                        waitSec += 2;
                    }
                } else {
                    int waitSec = 1, maxWait = 5;
                    Set<Object> succids = new HashSet<>(1);
                    Set<Long> toGenVchBillIds = new HashSet<>(pkset);
                    while (succids.size() < toGenVchBillIds.size()) {
                        // 计算出未成功的id
                        toGenVchBillIds.removeAll(succids);
                        if (waitSec > maxWait) {
                            logger.info("DapQueueConsumer1部分数据多次重试未生成凭证：" + toGenVchBillIds);
                            break;
                        }

                        try {
                            if (waitSec > 1) {
                                Thread.sleep(1000 * waitSec);
                            }
                        } catch (InterruptedException e) {
                            logger.info("context" + e);
                        }

                        // The window starts one second before the call so reports written at the
                        // same moment are caught. Calendar is lenient, so a second of 0 rolls back
                        // correctly, for example 10:00:00 becomes 09:59:59.
                        Date start = new Date();
                        Calendar date = Calendar.getInstance();
                        date.setTime(start);
                        date.set(Calendar.SECOND, date.get(Calendar.SECOND) - 1);//将时间回退1秒钟
                        Map<String, Object> params = new HashMap<>(8);
                        params.put("BuildVoucherType", "1");

                        // The service returns a message string, which is kept as the possible
                        // error. Success per bill is decided from the build report below, not from
                        // this return value.
                        resultStr = mservice.onTimeBuildVoucher(billTypeKey, (String) operateKey, toGenVchBillIds, SerializationUtils.toJsonString(params));
                        succids.clear();

                        // Only reports created since the window start are read. Ordering by
                        // buildstate ascending puts state "0" rows first for each bill.
                        try (DataSet ds = QueryServiceHelper.queryDataSet(DapOperationResultHelper.class.getName(),
                                "ai_buildreport", "id,sourcebillno,fsourcebillid,buildstate",
                                new QFilter[]{
                                        new QFilter("fsourcebillid", "in", toGenVchBillIds),
                                        new QFilter("createtime", ">=", date.getTime())
                                }, "buildstate asc,createtime desc")) {
                            // 生成报告状态为0的单据视为成功
                            for (Row row : ds) {
                                Long billid = row.getLong("fsourcebillid");
                                // Once a bill has been counted as successful, its later report
                                // rows are skipped.
                                if (succids.contains(billid)) {
                                    continue;
                                }
                                String state = row.getString("buildstate");
                                if ("0".equals(state)) {
                                    succids.add(billid);
                                }
                            }
                        }

                        // 成功数量不够时，再查ai_daptracker中已有记录的单据
                        if (succids.size() < toGenVchBillIds.size()) {
                            try (DataSet ds = QueryServiceHelper.queryDataSet(DapOperationResultHelper.class.getName(),
                                    "ai_daptracker", "id,sourcebillid",
                                    new QFilter[]{
                                            new QFilter("sourcebillid", "in", toGenVchBillIds)
                                    }, null)) {
                                for (final Row row : ds) {
                                    succids.add(row.getLong("sourcebillid"));
                                }
                            }
                        }
                        waitSec += 2;
                    }
                }

                // The error is written only for the first bill in the original message, whichever
                // bills actually failed.
                if (resultStr != null){
                    //只针对第一张单据写一条错误报告
                    reportError(billTypeKey, (Long) successPkIds.get(0), resultStr);
                }
            }

        } finally {
            // Acknowledgement happens on every exit, including early returns and exceptions. A
            // failed message is therefore never redelivered by the queue.
            acker.ack(messageId);
        }

    }

    /**
     * Writes a single error entry for one bill to the build report, using the "gl" route, with the
     * item marked Other and the level Error.
     */
    private void reportError(String billTypeKey, Long billID, String msg) {
        IBuildVchReporter reporter = new BuildVchReporter();

        SourceBillInfo billInfo = new SourceBillInfo();
        billInfo.setEntityNumber(billTypeKey);

        String billNumber = "";
        DynamicObject billData = BusinessDataServiceHelper.loadSingle(billID, billTypeKey);

        // If the bill cannot be loaded or has no billno, the exception is swallowed and the report
        // is saved with an empty bill number.
        try {
            billNumber = billData.getString("billno");
        } catch (Exception e) {
        }

        reporter.AddErrorReport(null, billInfo, billID, billNumber, "",
                VoucherCheckItem.Other, VoucherErrLevel.Error, msg,
                "E", BuildVoucherType.OnlyBizVoucher.getValue() + "");
        reporter.SaveReoprt("gl");
    }
}
