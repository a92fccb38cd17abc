/*
 * Turns the auxiliary-accounting item classes of a voucher template's main-assist setting into
 * flex data for one voucher entry. When the handler is built, it compiles one CashFlowItemCompiler
 * per item class and collects every field those compilers read into vars. GetVchFldValue then asks
 * each compiler for its value and, when the item's value source entity has a masterid property,
 * resolves the value to a master id. Each non-null value is wrapped as a FlexData on the item's
 * flex property. Entity metadata and flex properties are cached in the task context, and values
 * that fail to resolve are reported as warnings.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.AccountMapTypeFieldMapEntry;
import kd.fi.ai.AsstDimMapType;
import kd.fi.ai.AsstactType;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplMainAsst;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.compiler.CashFlowItemCompiler;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * <p>辅助核算处理</p>
 */
public class MainAsstGetHandle extends AbstractGetValueHandle<FlexEntireData> {

	/**
	 * Union of the selected fields from all item compilers, kept in compile order; duplicates
	 * across compilers are not removed.
	 */
	private List<IVariableMode> vars = new ArrayList<>();

	/**
	 * Compilers keyed by item class; GetVchFldValue later parses each key as the numeric id of an
	 * assistant accounting type.
	 */
	private Map<String, CashFlowItemCompiler> acctItemCompilers = new HashMap<>();

	/**
	 * Must be assigned before preCompile runs, because Compile reads its item class maps and
	 * factors.
	 */
	private VchTplMainAsst vchTplMainAsst;

	public MainAsstGetHandle(ISingleTaskContext taskContext, VchTplMainAsst vchTplMainAsst) {

		super(taskContext);
		this.vchTplMainAsst = vchTplMainAsst;
		// Runs after the field initializers, so vars and acctItemCompilers already exist when
		// Compile fills them.
		preCompile();

	}

	@Override
	public void Compile() {

		List<AbstractVchTplItemMap> itemList = vchTplMainAsst.getItemClassMaps();

		for (AbstractVchTplItemMap itemMap : itemList) {

			// A mapping id of 0 means no dimension mapping, so the compiler gets an empty factor
			// list.
			long assDimMapID = itemMap.getAsstDimMapID();
			List<VchTplAsstDimFactorSource> assSourceList = new ArrayList<>();
			if (0 != assDimMapID) {
				// The mapping is stored by master id, so it is first resolved to the record
				// visible to the book's accounting org before loading.
				Long qFilterId = BaseDataLoader.getBaseDataByMasterId("ai_asstdimmaptype", assDimMapID, taskContext.getBookInfo().getAcctOrgId());
				AsstDimMapType asstDimMap = BaseDataLoader.loadAsstdimmaptype(taskContext.getBuildVchContext(), qFilterId);
				List<AccountMapTypeFieldMapEntry> mapentry = asstDimMap.fieldMapEntrys;
				// The entity ids named in the mapping's field entries decide which template
				// factors apply to this item.
				Set<String> asstKeySet = new HashSet<>(mapentry.size());
				for (AccountMapTypeFieldMapEntry assMap : mapentry) {
					asstKeySet.add(assMap.getEntityid());
				}
				// Example: if the mapping names entities {A, B} and the template factors have keys
				// A and C, only the factor for A is passed on.
				for (VchTplAsstDimFactorSource source : vchTplMainAsst.getAsstFactors()) {
					if (asstKeySet.contains(source.getFactorKey()))
						assSourceList.add(source);
				}
			}

			CashFlowItemCompiler itemComplier = new CashFlowItemCompiler(taskContext, itemMap, assSourceList);
			// A later item map with the same item class replaces the earlier compiler here, but
			// the earlier compiler's fields stay in vars.
			acctItemCompilers.put(itemMap.getItemClass(), itemComplier);

			itemComplier.Compolier();

			vars.addAll(itemComplier.getSelectedFields().values());
		}
	}

	public Map<String, CashFlowItemCompiler> getAcctItemCompilers() {

		return acctItemCompilers;
	}

	@Override
	public List<IVariableMode> getVars() {
		return vars;
	}

	@Override
	public FlexEntireData GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {

		List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
		FlexEntireData flexEntireData = new FlexEntireData();
		// Iteration follows the map, so the order of the flex data follows HashMap order, not
		// template order.
		for (Map.Entry<String, CashFlowItemCompiler> itemEntrySet : acctItemCompilers.entrySet()) {
			String itemKey = itemEntrySet.getKey();
			CashFlowItemCompiler itemComp = itemEntrySet.getValue();
			// The key must parse as a Long, or valueOf throws before any value is read.
			AsstactType asstacttype = BaseDataLoader.loadAsstactType(taskContext.getBuildVchContext(), Long.valueOf(itemKey));
			final String baseEntityKey = asstacttype.getValuesourceID();
			DynamicProperty masteridProp = null;
			if (baseEntityKey != null) {
				// Entity metadata is cached per task; on a miss it is loaded once and stored for
				// later rows.
				MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().get(baseEntityKey);
				if (entityType == null) {
					entityType = EntityMetadataCache.getDataEntityType(baseEntityKey);
					taskContext.getBaseDateEntityTypeCache().put(baseEntityKey, entityType);
				}

				// Only entities that declare a masterid property go through master-id resolution
				// below.
				masteridProp = entityType.getProperty("masterid");
			}

			Object acctItem = null;

			acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);

			String valueType = itemComp.getValueType();
			if ("1".equals(valueType)) {

			}

			if (masteridProp != null) {
				// 需要解析为masterid

				try {

					Object masterid = BaseDataLoader.loadAcctItemMasterID(taskContext.getBuildVchContext(), acctItem, baseEntityKey, taskContext.getBookInfo().getAcctOrgId(),
							asstacttype.getAssistanttypeID());

					// Example: a raw value of 1001L that resolves to 2002L becomes 2002L, while a
					// result of 0L or an empty string leaves 1001L in place.
					if (masterid instanceof Long && (Long) masterid != 0 || masterid instanceof String && StringUtils.isNotEmpty(((String) masterid))) {
						acctItem = masterid;
					}

					// A null result is treated as unresolvable, so a warning is reported and the
					// item is dropped.
					if (masterid == null) {
						writeReport(sourceRow, itemKey, acctItem);
						acctItem = null;
					}

				} catch (Exception e) {

					// Any failure during resolution is handled like a null result: warn and drop
					// the item rather than stop the build.
					writeReport(sourceRow, itemKey, acctItem);
					acctItem = null;
				}
			}

			String flexField = itemComp.getFlexName();
			FlexProperty fp;
			// The flex property is looked up once per flex field name and cached in the task
			// context.
			if(taskContext.getFlexProps().containsKey(flexField)) {
				fp = taskContext.getFlexProps().get(flexField);
			}else {
				fp = FlexEntityMetaUtils.getFlexProperty(flexField);
				taskContext.getFlexProps().put(flexField, fp);
			}
			
			FlexEntireData.FlexData flexData = flexEntireData.new FlexData(fp, acctItem);
			// The database type is set only for Long and String values; other types keep whatever
			// FlexData defaults to.
			if (acctItem instanceof Long) {
				flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
			} else if (acctItem instanceof String) {
				flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
			}

			// Null values are left out, so an item that failed to resolve adds no flex data.
			if (acctItem != null) {
				flexDatas.add(flexData);
			}
		}
		flexEntireData.setFlexDatas(flexDatas);

		return flexEntireData;
	}

	/**
	 * Adds a warning-level AcctItem report for the source row, naming the assistant type and the
	 * raw value. The type name comes from a cached load of bd_asstacttype, and the template id is
	 * null when no template is set.
	 */
	private void writeReport(DynamicObject sourceRow, String itemKey, Object acctItem) {

		DynamicObject asstactType = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(itemKey), "bd_asstacttype", "id,name");
		taskContext.getBuildVchContext().getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(), sourceRow.getLong("id"), "",
				taskContext.getTemplate() == null ? null : taskContext.getTemplate().getId(), VoucherCheckItem.AcctItem, VoucherErrLevel.Warning,
				String.format(ResManager.loadKDString("获取核算维度[%1$s],ID:[%2$s] 出错，请检查凭证模板配置", "MainAsstGetHandle_0", "fi-ai-mservice", new Object[0]), asstactType.getString("name"), acctItem),
				taskContext.getBuildType(), taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
	}

	private void preCompile() {
		Compile();
	}

}
