/*
 * Exposes voucher generation as a service. BuildVoucher fills a blank transaction id and batch
 * cache id with random UUIDs, runs BuildVchEngine and returns the transaction id. The map overload
 * first turns the entries into a scheme with one book and one source bill. BuildSingleTask runs
 * one task through SingleTaskEngine with the lock given at construction.
 */
package kd.fi.ai.mservice.builder;

import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.builder.BuildVchProgressInfo;
import kd.fi.ai.builder.BuildVoucherType;
import kd.fi.ai.builder.GLVoucherUnionType;

/**
 * <p>生成凭证API，与 {@link BuildVchService} 接口区别在于，多了一个Object lock。</p>
 *
 */
public class BuildVchServiceImpl implements BuildVchService {
    /**
     * Null when the no-argument constructor is used; it is passed to SingleTaskEngine unchanged.
     */
    private Object lock;

    public BuildVchServiceImpl(Object lock) {
        this.lock = lock;
    }

    public BuildVchServiceImpl() {
    }

    public void BuildSingleTask(String transId, String taskId) {
        SingleTaskEngine engine = new SingleTaskEngine();
        engine.BuildSingleTask(transId, taskId, lock);
    }

    @Override
    public String BuildVoucher(BuildVchScheme scheme) throws Exception {
        String transId = scheme.getTransId();
        // A blank transId is replaced with a generated id, and that id is what gets returned.
        if (StringUtils.isBlank(transId)) {
            transId = UUID.randomUUID().toString();
            scheme.setTransId(transId);
        }

        // A blank batch cache id is likewise replaced with a random UUID and written back into the
        // scheme before the engine runs.
        String batchCacheId = scheme.getBatchCacheId();
        if (StringUtils.isBlank(batchCacheId)) {
            batchCacheId = UUID.randomUUID().toString();
            scheme.setBatchCacheId(batchCacheId);
        }

        BuildVchEngine engine = new BuildVchEngine();
        engine.BuildVoucher(scheme);

        return transId;
    }

    public String BuildVoucher(Map<String, Object> map) throws Exception {
        BuildVchScheme scheme = getBuildScheme(map);
        return BuildVoucher(scheme);
    }

    /**
     * A fresh transaction id is always set here, so BuildVoucher keeps it. "bookId", "periodId"
     * and "billIds" must be Long values: any other type throws ClassCastException, and a null
     * "billIds" throws NullPointerException when unboxed to long.
     */
    private BuildVchScheme getBuildScheme(Map<String, Object> map) {

        BuildVchScheme scheme = new BuildVchScheme();
        scheme.setTransId(UUID.randomUUID().toString());

        SelectedAcctBook acctBook = new SelectedAcctBook();
        //ID类型为 long
        acctBook.setBookId((Long) map.get("bookId"));
        acctBook.setPeriodId((Long) map.get("periodId"));
        acctBook.setCoverGLVoucher(false);

        //构造生成类型
        String buildType = (String) map.get("buildVoucherType");
        // The map value is compared with the decimal string of the enum ordinal; a null or
        // unmatched value falls back to BizAndGLVoucher.
        if (String.valueOf(BuildVoucherType.OnlyBizVoucher.ordinal()).equals(buildType))
            acctBook.setBuildVoucherType(BuildVoucherType.OnlyBizVoucher);
        else if (String.valueOf(BuildVoucherType.OnlyGLVoucher.ordinal()).equals(buildType))
            acctBook.setBuildVoucherType(BuildVoucherType.OnlyGLVoucher);
        else
            acctBook.setBuildVoucherType(BuildVoucherType.BizAndGLVoucher);

        SelectedSourceBill sourceBill = new SelectedSourceBill();
        sourceBill.setEntityNumber((String) map.get("entityNumber"));
        //billIds为单个long值
        long billIdString = (Long) map.get("billIds");
        sourceBill.getBillIds().add(billIdString);

        //合并选项
        String unionType = (String) map.get("unionType");
        // The value is compared with the decimal string of each union type's getValue(); a null or
        // unmatched value gives Single.
        if (String.valueOf(GLVoucherUnionType.UnionAll.getValue()).equals(unionType))
            sourceBill.setUnionType(GLVoucherUnionType.UnionAll);
        else if (String.valueOf(GLVoucherUnionType.UnionByFields.getValue()).equals(unionType))
            sourceBill.setUnionType(GLVoucherUnionType.UnionByFields);
        else if (String.valueOf(GLVoucherUnionType.UnionSpanBill.getValue()).equals(unionType))
            sourceBill.setUnionType(GLVoucherUnionType.UnionSpanBill);
        else
            sourceBill.setUnionType(GLVoucherUnionType.Single);

        //合并字段
        String unionFieldKeys = (String) map.get("unionFields");
        // The union field keys are stored as the raw string, without parsing here.
        sourceBill.setUnionFields(unionFieldKeys);
        acctBook.getSelectedSourceBills().add(sourceBill);

        scheme.getSelectedBooks().add(acctBook);

        return scheme;
    }

    public void CancelBuildVoucherProgress(String transId) {
    }

    public BuildVchProgressInfo GetBuildVoucherProgress(String transId) {
        return new BuildVchProgressInfo();
    }
}
