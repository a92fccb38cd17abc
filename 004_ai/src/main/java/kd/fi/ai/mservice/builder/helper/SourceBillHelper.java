/*
 * Builds a SourceBillInfo from a SelectedSourceBill for voucher generation. It copies the bill ids
 * and the union and merge settings, reads the display name and business app from entity metadata,
 * and chooses a DAP config by entity number. It also attaches a plugin list and a voucher
 * extension plugin. The constructor fixes both shared plugins once, and pluginDefines caches the
 * per-entity plugin rows, so reusing one helper across bills queries each entity number only once.
 */
package kd.fi.ai.mservice.builder.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.Plugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.builder.SourceBillCyType;
import kd.fi.ai.builder.SourceBillInfo;
import kd.fi.ai.dap.DapCache;
import kd.fi.ai.mservice.builder.SelectedSourceBill;
import kd.fi.ai.util.SysParamConfig;

public class SourceBillHelper {

	/**
	 * Entity that holds the per-bill plugin registrations, filtered by source bill in
	 * LoadPluginDefines.
	 */
	private static String EntityId_PlugIn = "ai_buildvchplugin";

	/**
	 * Keyed by entity number and filled on the first request for each entity. Nothing clears it,
	 * so this instance does not see registrations changed after that first load.
	 */
	private Map<String, List<Plugin>> pluginDefines = new HashMap<String, List<Plugin>>();

	/**
	 * Set once in the constructor and handed to every SourceBillInfo as its voucher extension
	 * plugin.
	 */
	private Plugin commonPlugin;

	public Plugin getCommonPlugin() {
		return commonPlugin;
	}

	// Plugin added first to the plugin list of every source bill
	private Plugin billBVPlugin = null;

	public SourceBillHelper() {
		billBVPlugin = new Plugin();
		billBVPlugin.setClassName("kd.fi.ai.mservice.builder.plugin.BillBVPlugin");
		billBVPlugin.setEnabled(true);
		billBVPlugin.setType(0);

		// A non-null "vchExtPlugin" parameter is taken as a class name. That plugin gets no
		// setType call, whereas the fallback below sets type 0.
		String value = SysParamConfig.get("vchExtPlugin");
		if (null != value) {
			Plugin plugin = new Plugin();
			plugin.setClassName(value);
			plugin.setEnabled(true);
			this.commonPlugin = plugin;
		} else {
			Plugin defaultVchPlugin = new Plugin();
			defaultVchPlugin.setClassName("kd.fi.ai.mservice.builder.plugin.DefaultVchPlugin");
			defaultVchPlugin.setEnabled(true);
			defaultVchPlugin.setType(0);
			this.commonPlugin = defaultVchPlugin;
		}
	}

	public static MainEntityType getMainEntityType(String entityId) {
		return EntityMetadataCache.getDataEntityType(entityId);
	}

	/**
	 * Returns the id of the first app row whose number matches, or null when none does. A null
	 * result makes getBizAppName fall back to the entity object lookup.
	 */
	private String getBizappByNum(String num) {
		QFilter bizappidQfilter = new QFilter("number", "=", num);
		DynamicObjectCollection bizappObj = QueryServiceHelper.query("bos_devportal_bizapp", "id",
				new QFilter[] { bizappidQfilter });
		if (bizappObj == null || bizappObj.size() == 0)
			return null;
		return bizappObj.get(0).getString("id");
	}

	public SourceBillInfo LoadSourceBillInfor(SelectedSourceBill selectedBill) {
		SourceBillInfo sourceBill = new SourceBillInfo();
		sourceBill.setEntityNumber(selectedBill.getEntityNumber());

		MainEntityType mainEntityType = getMainEntityType(selectedBill.getEntityNumber());
		sourceBill.setBillName(mainEntityType.getDisplayName());

		LoadPluginDefines(sourceBill);
		sourceBill.setBillIds(selectedBill.getBillIds());

		// Fixed starting values; none of them come from selectedBill.
		sourceBill.setCyType(SourceBillCyType.UnKnown);
		sourceBill.setIgnoreBillNetControl(false);
		sourceBill.setHsCalculate(false);

		// The metadata's app id is used as an app number here, and the resolved id then feeds the
		// name lookup on the next line.
		sourceBill.setBizAppId(getBizappByNum(mainEntityType.getAppId()));
		sourceBill.setBizAppName(getBizAppName(sourceBill.getBizAppId(), sourceBill.getEntityNumber()));

		sourceBill.setUnionType(selectedBill.getUnionType());
		sourceBill.setUnionFields(selectedBill.getUnionFields());

		// Event bills take the config cached under "ai_eventclass" rather than their own entity
		// number.
		if ("ai_event".equals(selectedBill.getEntityNumber())) {
			sourceBill.setConfig(DapCache.getDapConfigCache("ai_eventclass"));
		} else {
			sourceBill.setConfig(DapCache.getDapConfigCache(selectedBill.getEntityNumber()));
		}

		sourceBill.setMultiDap(selectedBill.isMultiDap());

		sourceBill.setIgnoreTemplateUnique(selectedBill.isIgnoreTemplateUnique());
		sourceBill.setMergeCode(selectedBill.getMergeCode());

		return sourceBill;
	}

	/**
	 * With no app id, loads the bos_entityobject row whose key is the entity number and reads its
	 * app name through the bizappid reference. Otherwise it reads the name from the cached bizapp
	 * row.
	 */
	private String getBizAppName(String bizAppId, String entityNumber) {
		String appName;
		if (bizAppId == null) {
			DynamicObject entityInfo = BusinessDataServiceHelper.loadSingle(entityNumber, "bos_entityobject",
					"bizappid.id,bizappid.name");
			appName = entityInfo.getString("bizappid.name");
		} else {
			DynamicObject bizapp = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, "bos_devportal_bizapp");
			appName = bizapp.getString("name");
		}
		return appName;
	}

	/**
	 * Produces billBVPlugin followed by the entity's registered plugins. For example, if entity X
	 * has two rows p1 and p2, the first call queries them and yields [billBV, p1, p2]. A later
	 * call for X reuses the cached [p1, p2] without querying.
	 */
	private void LoadPluginDefines(SourceBillInfo sourceBill) {

		List<Plugin> plugins = new ArrayList<Plugin>();
		plugins.add(this.billBVPlugin);

		sourceBill.setVchExtPluginDefine(this.commonPlugin);

		// An entity with no rows is cached as an empty list, so it is not queried again either.
		if (!this.pluginDefines.containsKey(sourceBill.getEntityNumber())) {
			QFilter qFilter = new QFilter("FSourceBill.id", "=", sourceBill.getEntityNumber());
			QFilter[] filters = { qFilter };
			// Each row's enabled flag is copied as stored, so disabled plugins stay in the list.
			DynamicObject[] objs = BusinessDataServiceHelper.load(EntityId_PlugIn, "id,fplugin,fenabled", filters);
			List<Plugin> list = new ArrayList<Plugin>(objs.length);
			for (DynamicObject plugObj : objs) {
				Plugin plugin = new Plugin();
				plugin.setClassName(plugObj.getString("fplugin"));
				plugin.setEnabled(plugObj.getBoolean("fenabled"));
				list.add(plugin);
			}
			this.pluginDefines.put(sourceBill.getEntityNumber(), list);
			plugins.addAll(list);
		} else {
			plugins.addAll(this.pluginDefines.get(sourceBill.getEntityNumber()));
		}
		// Appends to the list SourceBillInfo already holds instead of replacing it.
		sourceBill.getPluginDefines().addAll(plugins);
	}
}
