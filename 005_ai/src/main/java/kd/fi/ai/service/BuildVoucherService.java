package kd.fi.ai.service;

import java.util.Set;

/**
 * 生成凭证接口<br/>
 *
 */
public interface BuildVoucherService {

    /**
     * 单据生成凭证入口
     * @param entityNumber 单据实体
     * @param billIds 单据id集合
     */
    String buildVoucher(String entityNumber, Set<Long> billIds);

    /**
     * Each overload appends one more string after billIds: opr, then reoper.
     */
    String buildVoucher(String entityNumber, Set<Long> billIds,String opr);

    String buildVoucher(String entityNumber, Set<Long> billIds,String opr,String reoper);

    /**
     * 业务事件调用生成凭证入口
     * @param entityNumber 单据标识
     * @param billIds 单据id集合
     * @param eventOperateKey 事件动作标识
     */
    String eventBuildVoucher(String entityNumber, Set<Long> billIds, String eventOperateKey, Long templateId);

    /**
     * 定时任务调用生成凭证入口
     * @param entityNumber 单据标识
     * @param billIds 单据id集合
     */
    String onTimeBuildVoucher(String entityNumber, Set<Long> billIds);

    /**
     * Here operateKey comes before billIds, whereas opr in the buildVoucher overloads and the next
     * overload comes after it.
     */
    String onTimeBuildVoucher(String entityNumber,String operateKey, Set<Long> billIds);

    String onTimeBuildVoucher(String entityNumber,String operateKey, Set<Long> billIds,String opr);

    /**
     * 直联流程调用生成凭证入口
     * @param entityNumber 单据标识
     * @param billIds 单据id集合
     */
    String iepBuildVoucher(String entityNumber, Set<Long> billIds);

    String mergeGLVouchers(String entityNumber, String voucherNos);

    /**
     * templateId is a boxed Long, so it can be null.
     */
    String getVoucherEntity(Long templateId);

    String getPreviewVoucherEntity(Long templateId, Long billId);
}
