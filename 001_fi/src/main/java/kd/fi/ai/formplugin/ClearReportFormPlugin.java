/*
 * Deletes voucher report records created in a chosen date range when the OK button is clicked. The
 * range is checked, its end is pushed one day later, and getFilter cuts it into at most ten
 * createtime filters. Each filter runs as a ClearVchReportTask on a shared ten-thread pool, and
 * the counts the tasks return are summed into a success message.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.ai.formplugin.task.ClearVchReportTask;
import kd.fi.ai.util.DateUtil;

public class ClearReportFormPlugin extends AbstractFormPlugin {
	/**
	 * Static, so every open form shares these ten threads; ten equals the most filters getFilter
	 * can produce.
	 */
	private static ThreadPool threadPoolCash = ThreadPools.newFixedThreadPool("fi/ai/clearvouchereport",10);
	private static final String BTNOK = "btnok";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{BTNOK});
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Button) evt.getSource()).getKey();
		if(BTNOK.equals(key)){
			this.clearReport();
		}
	}
	
	private void clearReport(){
		Date startTime = (Date)this.getModel().getValue("starttime");
		Date endValue = (Date)this.getModel().getValue("endtime");
		if(startTime != null && startTime.compareTo(endValue) > 0){
			this.getView().showTipNotification(ResManager.loadKDString("开始日期不能大于结束日期。", "ClearReportFormPlugin_0", "fi-ai-formplugin", new Object[0]));
			return;
		}
		// One day is added so the filters' upper bound takes in records created at any time on the
		// chosen end day.
		Date endTime = DateUtil.addDay(endValue, 1);
		try{
			//分10次查，每次查开始到结束时间的1/10，如果没有开始日期多次查出所有数据分成10份
			List<Future<Integer>> resultList = new ArrayList<Future<Integer>>(10);
			// With no start date num stays 2, giving nine two-month windows back from the end and
			// then one open filter for everything older.
			int num = 2;
			if(startTime != null){
				int months = DateUtil.getMonthDiff(startTime, endTime);
				// A 25-month difference gives num 2; any difference up to 10 months gives 1, so
				// short ranges end in fewer than ten filters.
				num = (months > 10) ? (months/10) : 1;
			}
			List<QFilter> filters  = this.getFilter(startTime,endTime,num);
			for(QFilter filter : filters){
				Future<Integer> future = threadPoolCash.submit(new ClearVchReportTask(RequestContext.getOrCreate(),filter));
				resultList.add(future);
			}
			int sum = 0;
			for (Future<Integer> taskResult : resultList) {
				// get() blocks until each task finishes; a failed task surfaces as an
				// ExecutionException, rewrapped below as a RuntimeException, so no count is shown.
				sum += taskResult.get();
			}
			this.getView().showSuccessNotification(String.format(ResManager.loadKDString("删除成功，共%s条。", "ClearReportFormPlugin_1", "fi-ai-formplugin", new Object[0]),sum));
		}catch(Exception e){
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	/**
	 * Walks back from endDate num months per step, at most ten times, so each filter covers
	 * createtime between two adjacent cut points. With a start date, the first cut that falls
	 * before it, or the tenth step, is clamped to startDate and ends the loop; e.g. num 1 over
	 * twelve months gives nine one-month filters and a tenth spanning the remaining three.
	 */
	private List<QFilter> getFilter(Date startDate,Date endDate,int num){
		List<QFilter> filters = new ArrayList<QFilter>();
		Date cdate = endDate;
		for(int i = 10;i > 0; i--){
			QFilter filter = new QFilter("createtime", "<=", cdate);
			// Without a start date the last pass keeps only the upper bound, so records of any age
			// are covered.
			if(i == 1 && startDate == null){
				filters.add(filter);
				break;
			}
			cdate = DateUtil.addMonth(cdate, (-(num)));
			if(startDate == null || (startDate.compareTo(cdate) <= 0 && (i != 1 || startDate.compareTo(cdate) >= 0))){
				filter.and(new QFilter("createtime", ">=", cdate));
				filters.add(filter);
			}else{
				filter.and(new QFilter("createtime", ">=", startDate));
				filters.add(filter);
				break;
			}
		}
		return filters;
	}

}
