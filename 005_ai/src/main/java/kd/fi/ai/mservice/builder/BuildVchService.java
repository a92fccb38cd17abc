/*
 * Declares the voucher-building service: build from a scheme or a parameter map, run a single
 * task, and cancel or query progress by asyncId.
 */
package kd.fi.ai.mservice.builder;

import java.util.Map;

import kd.fi.ai.builder.BuildVchProgressInfo;

public interface BuildVchService {
    
    /**
     * 单据生成凭证总的服务类
     */
    String BuildVoucher(BuildVchScheme buildVchScheme) throws Exception;
    String BuildVoucher(Map<String,Object> param) throws Exception;
    void BuildSingleTask(String sigId,String taskId);
    void CancelBuildVoucherProgress(String asyncId);
    BuildVchProgressInfo GetBuildVoucherProgress(String asyncId);

}
