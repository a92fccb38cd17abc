/*
 * Builds FactorInfo lists describing entities that can serve as factors. Base-data entities come
 * from bos_entityinfo, left-joined to their business app for subsystem and cloud names, and
 * assistant-data groups come from bos_assistantdatagroup. LoadFactorList gathers both kinds. Its
 * Set overload narrows base data to the given entity ids and adds assistant groups only when that
 * set names bos_assistantdatagroup. Each row becomes one FactorInfo on the entity's code property,
 * with BDType 0 for base data and 1 for assistant groups, while LoadFactorListDemo returns two
 * fixed bd_account entries without querying.
 */
package kd.fi.ai.formplugin.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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

public class AcctFactorReader {

	/**
	 * Returns two hard-coded entries for bd_account, one on its name property and one on number,
	 * with each label resolved through ResManager by resource key.
	 */
	public static List<FactorInfo> LoadFactorListDemo() {
		List<FactorInfo> factorList = new ArrayList<FactorInfo>();

		FactorInfo deptName = new FactorInfo();
		deptName.setSrcEntityNumber("bd_account");
		deptName.setSrcEntityName(ResManager.loadKDString("会计科目", "AcctFactorReader_0", "fi-ai-formplugin", new Object[0]));//会计科目
		deptName.setSrcPropKey("name");
		deptName.setSrcPropName(ResManager.loadKDString("名称", "AcctFactorReader_1", "fi-ai-formplugin", new Object[0]));//名称
		deptName.setFactorName(ResManager.loadKDString("会计科目.名称", "AcctFactorReader_2", "fi-ai-formplugin", new Object[0]));// 会计科目.名称
		deptName.setTopClass(ResManager.loadKDString("基础系统", "AcctFactorReader_3", "fi-ai-formplugin", new Object[0]));//基础系统
		deptName.setSubSystem(ResManager.loadKDString("基础资料", "AcctFactorReader_4", "fi-ai-formplugin", new Object[0]));//基础资料
		factorList.add(deptName);

		FactorInfo deptNumber = new FactorInfo();
		deptNumber.setSrcEntityNumber("bd_account");
		deptNumber.setSrcEntityName(ResManager.loadKDString("会计科目", "AcctFactorReader_0", "fi-ai-formplugin", new Object[0]));//会计科目
		deptNumber.setSrcPropKey("number");
		deptNumber.setSrcPropName(ResManager.loadKDString("编码", "AcctFactorReader_5", "fi-ai-formplugin", new Object[0]));//编码
		deptNumber.setFactorName(ResManager.loadKDString("会计科目.编码 ", "AcctFactorReader_6", "fi-ai-formplugin", new Object[0]));//会计科目.编码 
		deptNumber.setTopClass(ResManager.loadKDString("基础系统", "AcctFactorReader_3", "fi-ai-formplugin", new Object[0]));//基础系统
		deptNumber.setSubSystem(ResManager.loadKDString("基础资料", "AcctFactorReader_4", "fi-ai-formplugin", new Object[0]));//基础资料
		factorList.add(deptNumber);

		return factorList;
	}

	public static List<FactorInfo> LoadFactorList() {
		List<FactorInfo> factorList = new ArrayList<FactorInfo>();

		factorList.addAll(LoadBDList(null));
		factorList.addAll(LoadAssistList());

		return factorList;
	}

	/**
	 * Assistant groups are not matched by id: the single id bos_assistantdatagroup switches them
	 * all on. For example, {"bd_material","bos_assistantdatagroup"} yields bd_material's entry, if
	 * it passes the other filters, followed by one entry per group. The set is dereferenced here,
	 * so it must not be null.
	 */
	public static List<FactorInfo> LoadFactorList(Set<String> entitys) {
		List<FactorInfo> factorList = new ArrayList<FactorInfo>();

		factorList.addAll(LoadBDList(entitys));

		if (entitys.contains("bos_assistantdatagroup")) {
			factorList.addAll(LoadAssistList());
		}

		return factorList;
	}

	/**
	 * A null entitys means no id restriction; otherwise a fourth in-filter limits bos_entityinfo
	 * rows to those ids.
	 */
	private static List<FactorInfo> LoadBDList(Set<String> entitys) {
		List<FactorInfo> factorInfos = new ArrayList<FactorInfo>();

		// 基础资料
		QFilter modelTypeFilter = new QFilter("modeltype", "=", "BaseFormModel");

		// ai_accountmaptype and bos_adminorg_structure stay excluded even when named in entitys,
		// because these filters appear in both arrays.
		QFilter accountMapFilter = new QFilter("id", "!=", "ai_accountmaptype");

		QFilter adminOrgFilter = new QFilter("id", "!=", "bos_adminorg_structure");

		QFilter[] qFilters = new QFilter[] { modelTypeFilter, accountMapFilter, adminOrgFilter };
		if (entitys != null) {
			QFilter entitysFilter = new QFilter("id", "in", entitys);
			qFilters = new QFilter[] { modelTypeFilter, accountMapFilter, adminOrgFilter, entitysFilter };
		}
		// id is aliased to number, the column that the join output and addBaseDataInfo read as the
		// entity number.
		String selectFieldEntity = "id as number,name,dentityid,nameislocale,numberfieldkey,namefieldkey,bizappid";

		try (DataSet entityInfoSet = QueryServiceHelper.queryDataSet(AsstFactorReader.class.getName(), "bos_entityinfo",
				selectFieldEntity, qFilters, null)) {
			String selectFieldApp = "id,name as subsystem,bizcloud.name as bizcloud";
			try (DataSet appSet = QueryServiceHelper.queryDataSet(AsstFactorReader.class.getName(), "bos_devportal_bizapp",
					selectFieldApp, null, null)) {
				// The left join keeps entities with no matching app, leaving their subsystem and
				// bizcloud null in the FactorInfo. The nested try-with-resources closes the
				// result, app and entity DataSets in reverse order.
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
		// No filter is passed, so every assistant-data group is read, each with only id and name.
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

		// Blank key fields fall back to name and number, and the resulting number key becomes the
		// factor's source property, e.g. a blank numberfieldkey points the factor at number.
		if (StringUtils.isBlank(nameField)) {
			nameField = "name";
		}
		if (StringUtils.isBlank(numberField)) {
			numberField = "number";
		}
		FactorInfo numberInfo = new FactorInfo();
		numberInfo.setBDType(0);
		numberInfo.setSrcEntityNumber(number);
		numberInfo.setSrcEntityName(name);
		numberInfo.setSrcPropKey(numberField);
		numberInfo.setSrcPropName(ResManager.loadKDString("编码", "AcctFactorReader_5", "fi-ai-formplugin", new Object[0]));//编码
		numberInfo.setFactorName(name);
		numberInfo.setTopClass(bizcloud);
		numberInfo.setSubSystem(subSystem);

		factorInfos.add(numberInfo);
	}

	private static void addAssitInfo(DynamicObject assitRecord, List<FactorInfo> factorList) {
		// The id is stringified to act as the source entity number, e.g. a numeric id 123 gives
		// "123".
		String id = assitRecord.get("id").toString();

		String name = (String) assitRecord.get("name");

		// This one label fills both top class and subsystem, so all assistant groups share one
		// category.
		String subSystem = ResManager.loadKDString("辅助资料", "AcctFactorReader_7", "fi-ai-formplugin", new Object[0]);

		FactorInfo numberInfo = new FactorInfo();
		numberInfo.setBDType(1);
		numberInfo.setSrcEntityNumber(id);
		numberInfo.setSrcEntityName(name);
		numberInfo.setSrcPropKey("number");
		numberInfo.setSrcPropName(ResManager.loadKDString("编码", "AcctFactorReader_5", "fi-ai-formplugin", new Object[0]));//编码
		// A single space is appended, so a group named Currency yields factor name "Currency "; a
		// null name gives "null ".
		numberInfo.setFactorName(name + " ");
		numberInfo.setTopClass(subSystem);
		numberInfo.setSubSystem(subSystem);

		factorList.add(numberInfo);

	}
}
