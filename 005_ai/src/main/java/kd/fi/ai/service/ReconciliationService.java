package kd.fi.ai.service;

/**
 * 对账服务
 *
 */
public interface ReconciliationService {
    /**
     * 执行对账
     *
     * @param json json格式参数
     * @return json格式
     */
    public String execute(String json);
}
