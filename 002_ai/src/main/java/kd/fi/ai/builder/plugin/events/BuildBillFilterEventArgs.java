/*
 * Carries a template context plus a QFilter list that starts empty; handlers add conditions to the
 * returned list itself, since there is no setter.
 */
package kd.fi.ai.builder.plugin.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 构建单据源的过滤器的事件参数
 */
public class BuildBillFilterEventArgs extends SingleTplEventArgs {
	/**
	 * 过滤条件
	 */
	private List<QFilter> plugFilters = new ArrayList<>();

	public List<QFilter> getPlugFilters() {
		return plugFilters;
	}
}
