/*
 * Checks and completes one imported standard-event row before the import saves it. The header's
 * bill type or, failing that, event type supplies a comma-separated list of numbers. When the
 * import type is "new", a number already linked in t_ai_morebilltype or t_ai_moreeventtype cancels
 * the row; otherwise the header name is copied into "bill". Each entry line must then name one of
 * those numbers, and it gets a display name, an id and a bill-or-event flag. Every rejection sets
 * a cancel message, sets cancel and returns at once.
 */
package kd.fi.ai.formplugin.importhandler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.enums.BillTypeEnum;

public class StandardEventHandler {
	private static final String BILL = "bill";
	private static final String BILLNO = "billno";
	private static final String BILLTYPENAME = "billtypename";
	private static final String ENTITYBILLTYPE = "billorevent";
	private static final String BILLID = "billid";
	public void beforeImporChecktData(BeforeImportDataEventArgs e) {
		String type = (String) e.getOption().get("importtype");
		Map<String, Object> sourceData = e.getSourceData();
		JSONObject billtypes = (JSONObject) sourceData.get("billtype");
		JSONObject eventtypes = (JSONObject) sourceData.get("eventtype");
		// Maps event class number to id; it is filled during the new-import event check or later,
		// and read when entry lines are filled.
		HashMap<String, Long> map = new HashMap<>(16);
		String numbers = "";
		// A row with neither a bill type nor an event type is cancelled before any query runs.
		if(StringUtils.isBlank(billtypes) && StringUtils.isBlank(eventtypes)) {
			e.setCancelMessage(ResManager.loadKDString("星瀚单据和会计事件不能同时为空。", "AiStandardeventEdit_8", "fi-ai-formplugin", new Object[0]));
			e.setCancel(true);
			return;

		}
		// The bill type wins when both are given.
		if (StringUtils.isNotBlank(billtypes)) {
			numbers= (String) billtypes.get("number");
		}else if(StringUtils.isNotBlank(eventtypes)){
			numbers= (String) eventtypes.get("number");
		}
		if ("new".equals(type)) {

			if (StringUtils.isNotBlank(billtypes)) {
				StringBuilder sbSelectSql = new StringBuilder(
						"select count(1) NUM from t_ai_morebilltype where fbasedataid in (");
				// "A,B" splits into two numbers and the loop closes the list after the last one,
				// giving "in (?,?)".
				String nu[] = numbers.split(",");
				if (nu != null && nu.length > 0) {
					// 单据编码以参数方式传入
					for (int i = 0; i < nu.length; i++) {
						if (i == nu.length - 1) {
							sbSelectSql.append("?)");
						} else {
							sbSelectSql.append("?,");
						}
					}
				}
				try (DataSet dsData = DB.queryDataSet("kd.fi.ai.formplugin.AiStandardeventEdit",
						DBRoute.of("ai"), sbSelectSql.toString(), nu)) {
					Iterator<Row> iterRow = dsData.iterator();
					// A count above zero means at least one header number is already linked to a
					// standard event, so the new row is refused.
					if (iterRow.hasNext()
							&& iterRow.next().getLong("NUM") > 0) {
						
						e.setCancelMessage(ResManager.loadKDString(
								"新增数据时，引入的单据已经有对应的标准事件，不能重复引用。",
								"AiStandardeventEdit_5", "fi-ai-formplugin", new Object[0]));
						e.setCancel(true);
						return;

					}
				}
				sourceData.put(BILL, billtypes.get("name"));
			} else if(StringUtils.isNotBlank(eventtypes)){
				String nu[] = numbers.split(",");
				if (nu != null && nu.length > 0) {
					ArrayList<QFilter> qfList=new ArrayList<>();
					// Event classes are looked up by number because the link table is queried by
					// class id.
					QFilter qf = new QFilter("number", "in", nu);
					qfList.add(qf);
					DynamicObject[] object = BusinessDataServiceHelper.load(
							"ai_eventclass",
							"id,number",
							qfList.toArray(new QFilter[qfList.size()]));
					StringBuilder aieventClassSql=new StringBuilder();
					if(object != null){
						for (int i=0;i<object.length;i++){
							map.put((String)object[i].get("number"),(Long) object[i].get("id"));
							// Ids are joined as literals with the closing bracket after the last
							// one, so ids 10 and 20 give "in (10,20)".
							if (i == object.length - 1) {
								aieventClassSql.append((Long) object[i].get("id"));
								aieventClassSql.append(")");
							} else {
								aieventClassSql.append((Long) object[i].get("id"));
								aieventClassSql.append(",");
							}
						}
					}
					StringBuilder sbSelectSql = new StringBuilder(
							"select count(1) NUM from t_ai_moreeventtype where fbasedataid in (");
					sbSelectSql.append(aieventClassSql);
					// When no event class matches the numbers, the count query is skipped and the
					// row goes on.
					if (aieventClassSql.length() > 0) {
					try (DataSet dsData = DB.queryDataSet("kd.fi.ai.formplugin.AiStandardeventEdit",
							DBRoute.of("ai"), sbSelectSql.toString())) {
						Iterator<Row> iterRow = dsData.iterator();
						if (iterRow.hasNext()
								&& iterRow.next().getLong("NUM") > 0) {

							e.setCancelMessage(ResManager.loadKDString(
									"新增数据时，引入的事件已经有对应的标准事件，不能重复引用。",
									"AiStandardeventEdit_5", "fi-ai-formplugin", new Object[0]));
							e.setCancel(true);
							return;

						}
					}
					}
					sourceData.put(BILL, eventtypes.get("name"));
				}

			}
		}
		JSONArray entrys = (JSONArray) sourceData.get("entryentity");
		ArrayList<String> listNums=strToArrayList(numbers);
		// Outside the new-import path the map is still empty, so in event mode it is loaded here
		// for the entry lookup below.
		if (map.isEmpty() && StringUtils.isBlank(billtypes) && StringUtils.isNotBlank(eventtypes)) {
			for (DynamicObject ec : BusinessDataServiceHelper.load("ai_eventclass", "id,number",
					new QFilter[] { new QFilter("number", "in", numbers.split(",")) })) {
				map.put((String) ec.get("number"), (Long) ec.get("id"));
			}
		}
		if (entrys != null) {
			for (int i = 0; i < entrys.size(); i++) {
				JSONObject entry = (JSONObject) entrys.get(i);
				String billo = (String) entry.get(BILLNO);
				// The entry's billno must match one header number exactly; with header "A,B" an
				// entry "C" cancels the whole row.
				if(!listNums.contains(billo)){
					e.setCancelMessage(ResManager.loadKDString("分录单据编码字段列取值应来源于单据头的单据.编码。", "AiStandardeventEdit_6", "fi-ai-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
				if(StringUtils.isNotBlank(billtypes)) {
					// In bill mode the entry number itself is the bos_entityobject key, and it is
					// also stored as billid.
					DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(billo,
							"bos_entityobject", "name");
					OrmLocaleValue value = (OrmLocaleValue) object.get("name");
					entry.put(BILLTYPENAME ,value.getLocaleValue());
					entry.put(BILLID ,billo);
					entry.put(ENTITYBILLTYPE ,BillTypeEnum.BILL.getValue());
				}else if(StringUtils.isNotBlank(eventtypes)) {
					Long eventClassId = map.get(billo);
					// An event number with no loaded class is skipped, and its entry is left
					// without a name, an id or a flag.
					if (eventClassId == null) {
						continue;
					}
					DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(eventClassId,
							"ai_eventclass", "name");
					OrmLocaleValue value = (OrmLocaleValue) object.get("name");
					entry.put(BILLTYPENAME ,value.getLocaleValue());
					entry.put(BILLID ,eventClassId);
					entry.put(ENTITYBILLTYPE ,BillTypeEnum.EVENT.getValue());
				}
			}
		}
	}
	/**
	 * Splits on commas without trimming, so "A, B" yields "A" and " B"; the copy is a resizable
	 * list.
	 */
	private ArrayList<String> strToArrayList(String s){
		String temp[]=s.split(",");
		List<String> result= Arrays.asList(temp);
		return new ArrayList<>(result);
	}
}
