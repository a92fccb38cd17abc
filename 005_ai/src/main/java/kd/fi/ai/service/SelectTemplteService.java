/*
 * Declares template-selection lookups for bill entities, either whole or by id collection, along
 * with valid-template ids, a single-template check and clearing of selection data.
 */
package kd.fi.ai.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SelectTemplteService {

    /**
     * Interface fields are implicitly public static final String constants.
     */
    String USE_TEMP = "useTemp";
    String SELECT_IDS ="selectId";

    /**
     * 获取单据实体所有元素
     */
    List<Object> getSelectSource(String entitynumber);
    
    /**
     * Overload of the three-argument lookup below without the useTemp argument.
     */
    Map<Object, List<Object>> getSelectSource(String entitynumber, Collection<Object> billIds);
    /**
     * 获取单据实体所有元素
     * @param sourceids 单据id集合
	 * @param useTemp 返回人工模板
     */
	Map<Object, List<Object>> getSelectSource(String entitynumber, Collection<Object> sourceids,
			Boolean useTemp);
    
    Set<Object> getAllValidTemplateIds(String entityIds, Collection<Object> sourceIds);
    
    /**
     * 是否单一模板
     */
    Boolean getIsSineleTem(Collection<Object> billId);

    /**
     * 清除选择信息
     */
    void clearSelectInfo(Map<Object, List<Object>> map);
    
}
