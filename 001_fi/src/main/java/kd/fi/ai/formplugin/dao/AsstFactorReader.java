/*
 * Assembles FactorInfo lists of entities usable as assistant-dimension factors. Base-data entities
 * are read from bos_entityinfo and left-joined to bos_devportal_bizapp for their app and cloud
 * names, followed by every group from bos_assistantdatagroup. LoadFactorList concatenates the two
 * in that order. Each row yields one FactorInfo on the entity's code property, with BDType 0 for
 * base data and 1 for assistant groups, and LoadFactorListDemo returns two fixed bd_account
 * entries without any query.
 */
package kd.fi.ai.formplugin.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.formplugin.FactorInfo;

public class AsstFactorReader {
	/**
	 * Fixed sample data: one factor on bd_account's name and one on its number, labelled through
	 * ResManager keys.
	 */
	public static List<FactorInfo> LoadFactorListDemo() {
		List<FactorInfo> factorList = new ArrayList<FactorInfo>();

		FactorInfo deptName = new FactorInfo();
		deptName.setSrcEntityNumber("bd_account");
		deptName.setSrcEntityName(ResManager.loadKDString("会计科目", "AsstFactorReader_0", "fi-ai-formplugin", new Object[0]));
		deptName.setSrcPropKey("name");
		deptName.setSrcPropName(ResManager.loadKDString("名称", "AsstFactorReader_1", "fi-ai-formplugin", new Object[0]));
		deptName.setFactorName(ResManager.loadKDString("会计科目.名称", "AsstFactorReader_2", "fi-ai-formplugin", new Object[0]));
		deptName.setTopClass(ResManager.loadKDString("基础系统", "AsstFactorReader_3", "fi-ai-formplugin", new Object[0]));
		deptName.setSubSystem(ResManager.loadKDString("基础资料", "AsstFactorReader_4", "fi-ai-formplugin", new Object[0]));
		factorList.add(deptName);

		FactorInfo deptNumber = new FactorInfo();
		deptNumber.setSrcEntityNumber("bd_account");
		deptNumber.setSrcEntityName(ResManager.loadKDString("会计科目", "AsstFactorReader_0", "fi-ai-formplugin", new Object[0]));
		deptNumber.setSrcPropKey("number");
		deptNumber.setSrcPropName(ResManager.loadKDString("编码", "AsstFactorReader_5", "fi-ai-formplugin", new Object[0]));
		deptNumber.setFactorName(ResManager.loadKDString("会计科目.编码 ", "AsstFactorReader_6", "fi-ai-formplugin", new Object[0]));
		deptNumber.setTopClass(ResManager.loadKDString("基础系统", "AsstFactorReader_3", "fi-ai-formplugin", new Object[0]));
		deptNumber.setSubSystem(ResManager.loadKDString("基础资料", "AsstFactorReader_4", "fi-ai-formplugin", new Object[0]));
		factorList.add(deptNumber);

		return factorList;
	}

	/**
	 * Base-data factors always precede assistant groups in the returned list, and this reader
	 * applies no entity-id filter.
	 */
	public static List<FactorInfo> LoadFactorList() {
		List<FactorInfo> factorList = new ArrayList<FactorInfo>();

		factorList.addAll(LoadBDList());
		factorList.addAll(LoadAssistList());

		return factorList;
	}

	private static List<FactorInfo> LoadBDList() {
		List<FactorInfo> factorInfos = new ArrayList<FactorInfo>();
		// 基础资料
		QFilter modelTypeFilter = new QFilter("modeltype", "=", "BaseFormModel");
		// Besides the model-type check, only ai_asstdimmaptype is excluded, so every other
		// BaseFormModel entity is listed.
		QFilter asstMapFilter = new QFilter("id", "!=", "ai_asstdimmaptype");
		// id is aliased to number, the column addBaseDataInfo reads as the entity number.
		String selectFieldEntity = "id as number,name,dentityid,nameislocale,numberfieldkey,namefieldkey,bizappid";
		try (DataSet entityInfoSet = QueryServiceHelper.queryDataSet(AsstFactorReader.class.getName(), "bos_entityinfo",
				selectFieldEntity, new QFilter[] { modelTypeFilter, asstMapFilter }, null)) {
			String selectFieldApp = "id,name as subsystem,bizcloud.name as bizcloud";
			try (DataSet appSet = QueryServiceHelper.queryDataSet(AsstFactorReader.class.getName(), "bos_devportal_bizapp",
					selectFieldApp, null, null)) {
				// The left join on bizappid keeps entities without a matching app, leaving
				// subsystem and bizcloud null. Only the listed columns from each side reach the
				// result.
				try (DataSet result = entityInfoSet.join(appSet, JoinType.LEFT).on("bizappid", "id")
						.select(new String[] { "number", "name", "nameislocale", "numberfieldkey", "namefieldkey" },
								new String[] { "subsystem", "bizcloud" })
						.finish()) {
					for (Row row : result) {
						addBaseDataInfo(row, factorInfos);
					}
				}
			}
		}

		return factorInfos;
	}

	private static List<FactorInfo> LoadAssistList() {
		List<FactorInfo> factorList = new ArrayList<FactorInfo>();

		String selectType = "id,name";
		// No filter is given, so all groups are read, each with just id and name.
		DynamicObjectCollection assistRecords = QueryServiceHelper.query("bos_assistantdatagroup", selectType, null);
		for (DynamicObject row : assistRecords) {
			addAssitInfo(row, factorList);
		}

		return factorList;
	}

	// 获取基础资料信息
	private static void addBaseDataInfo(Row bdRecord, List<FactorInfo> factorInfos) {
		String number = (String) bdRecord.get("number");
		String name = (String) bdRecord.get("name");

		String subSystem = (String) bdRecord.get("subsystem");

		String nameField = (String) bdRecord.get("namefieldkey");

		String numberField = (String) bdRecord.get("numberfieldkey");

		String bizcloud = (String) bdRecord.get("bizcloud");

		// Blank field keys default to name and number, and the number key becomes the factor's
		// source property.
		if (StringUtils.isBlank(nameField)) {
			nameField = "name";
		}
		if (StringUtils.isBlank(numberField)) {
			numberField = "number";
		}
		// BDType 0 marks base data. The factor name is the entity name, the top class is the cloud
		// name and the subsystem is the app name, and the latter two may be null after the left
		// join.
		FactorInfo numberInfo = new FactorInfo();
		numberInfo.setBDType(0);
		numberInfo.setSrcEntityNumber(number);
		numberInfo.setSrcEntityName(name);
		numberInfo.setSrcPropKey(numberField);
		numberInfo.setSrcPropName(ResManager.loadKDString("编码", "AsstFactorReader_5", "fi-ai-formplugin", new Object[0]));
		numberInfo.setFactorName(name);
		numberInfo.setTopClass(bizcloud);
		numberInfo.setSubSystem(subSystem);

		factorInfos.add(numberInfo);
	}

	private static void addAssitInfo(DynamicObject assitRecord, List<FactorInfo> factorList) {
		// The id is converted with toString to serve as the source entity number, e.g. id 123
		// becomes "123".
		String id = assitRecord.get("id").toString();

		String name = (String) assitRecord.get("name");

		// This one label fills both top class and subsystem, grouping all assistant groups
		// together.
		String subSystem = ResManager.loadKDString("辅助资料", "AsstFactorReader_7", "fi-ai-formplugin", new Object[0]);

		FactorInfo numberInfo = new FactorInfo();
		numberInfo.setBDType(1);
		numberInfo.setSrcEntityNumber(id);
		numberInfo.setSrcEntityName(name);
		numberInfo.setSrcPropKey("number");
		numberInfo.setSrcPropName(ResManager.loadKDString("编码", "AsstFactorReader_5", "fi-ai-formplugin", new Object[0]));
		// A space is appended, so a group named Unit gets factor name "Unit "; a null name becomes
		// "null ".
		numberInfo.setFactorName(name + " ");
		numberInfo.setTopClass(subSystem);
		numberInfo.setSubSystem(subSystem);

		factorList.add(numberInfo);

	}
}
