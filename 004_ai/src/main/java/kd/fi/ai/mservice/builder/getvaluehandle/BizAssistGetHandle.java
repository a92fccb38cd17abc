/*
 * Builds the business-assistant entry for a voucher row. Compile creates an AcctItemCompiler for
 * each item class map in the template. At evaluation, every compiler whose fields are flagged as
 * needing a value contributes one pair of flex field name and value. When the item's dimension
 * type names a base-data entity, the value is converted to a master ID. A null, zero or failed
 * conversion reports a warning and drops that item. The task context supplies cached entity types,
 * the need-value flags and the reporter.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.AsstactType;
import kd.fi.ai.BizAssit;
import kd.fi.ai.BizAssitEntry;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.VchTplBizAssists;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.builder.VoucherCheckItem;
import kd.fi.ai.builder.VoucherErrLevel;
import kd.fi.ai.mservice.builder.compiler.AcctItemCompiler;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

public class BizAssistGetHandle extends AbstractGetValueHandle<BizAssitEntry> {
	private List<IVariableMode> vars = new ArrayList<>();
	/**
	 * Keyed by item class; GetVchFldValue parses each key as the dimension type ID, so keys must
	 * be numeric. A repeated item class replaces the earlier compiler.
	 */
	private Map<String, AcctItemCompiler> acctItemCompilers = new HashMap<>();
	/**
	 * Prefix of the keys looked up in the need-value flags; empty unless set.
	 */
	private String amountEntity = "";
    private VchTplBizAssists vchTplBizAssists;

    public String getAmountEntity() {
        return amountEntity;
    }

    public void setAmountEntity(String amountEntity) {
        this.amountEntity = amountEntity;
    }

    public Map<String, AcctItemCompiler> getAcctItemCompilers() {
        return acctItemCompilers;
    }

    public BizAssistGetHandle(ISingleTaskContext taskContext, VchTplBizAssists vchTplBizAssists) {
		super(taskContext);
        this.vchTplBizAssists = vchTplBizAssists;

		preCompile();
	}
	
	public void Compile() {
	    List<AbstractVchTplItemMap> itemList = this.vchTplBizAssists.getItemClassMaps();
		for (AbstractVchTplItemMap itemMap : itemList) {
		    List<VchTplAsstDimFactorSource> assSourceList = new ArrayList<>();
		    
	        // Each item gets its own empty factor-source list; vars is read only after Compolier
	        // has run.
	        AcctItemCompiler itemComplier = new AcctItemCompiler(this.taskContext, itemMap,assSourceList, true);
	        this.acctItemCompilers.put(itemMap.getItemClass(), itemComplier);
	        itemComplier.Compolier();
	        this.vars.addAll(itemComplier.getSelectedFields().values());
		}
	}

	/**
	 * 获取参与取值的变量
	 *
	 */
	public List<IVariableMode> getVars() {
		return this.vars;
	}
	@Override
	public BizAssitEntry GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
	    BizAssitEntry bizAssitEntry = new BizAssitEntry();
		// The bill id is used only to identify the row in warning reports.
		long billid = sourceRow.getLong("id");
		for (Map.Entry<String, AcctItemCompiler> itemEntrySet : this.acctItemCompilers.entrySet()) {
			BizAssit bizAssit = new BizAssit();
		    String itemKey = itemEntrySet.getKey();
		    AcctItemCompiler itemComp = itemEntrySet.getValue();
		    Collection<IVariableMode> vars = itemComp.getSelectedFields().values();
			//判断预览分录行的字段值是否有差异
		    boolean isNeedGetValue = this.getIsNeedGetValue(vars, this.amountEntity);
		    // Items flagged as not needing a value are skipped entirely and add nothing to the
		    // entry.
		    if(!isNeedGetValue) {
		        continue;
		    }
		    AsstactType asstacttype = BaseDataLoader.loadBizAsstactType(taskContext.getBuildVchContext(), Long.valueOf(itemKey));
		    String baseEntityKey = asstacttype.getValuesourceID();
            DynamicProperty masteridProp = null;
		    if (baseEntityKey != null) {
		        // The entity type is cached per task context, and the masterid property per thread
		        // under the entity name plus 'masteridProperty', so repeated rows avoid metadata
		        // lookups.
		        MainEntityType entityType = taskContext.getBaseDateEntityTypeCache().computeIfAbsent(baseEntityKey, key -> EntityMetadataCache.getDataEntityType(key));
                masteridProp = (DynamicProperty) ThreadCache.get(baseEntityKey + "masteridProperty", () -> {
                    return entityType.getProperty("masterid");
                });
            }

		    Object acctItem = itemComp.getGetItemHandle().GetVchFldValue(fldProperties, sourceRow, extRow);
		    String valueType = itemComp.getValueType();
		    if ("1".equals(valueType)) {
		    }
            if (masteridProp != null) {
                try {
                    Object masterid = BaseDataLoader.loadAcctItemMasterID(taskContext.getBuildVchContext(), acctItem, baseEntityKey, taskContext.getBookInfo().getAcctOrgId(), asstacttype.getAssistanttypeID());
                    // A non-zero Long or non-empty String master ID replaces the raw value. A null
                    // or 0L result reports a warning and drops the item. Any other result, such as
                    // an empty string, keeps the raw value.
                    if ((masterid instanceof Long && (Long)masterid != 0)
                            || (masterid instanceof String && StringUtils.isNotEmpty((String) masterid))) {
                        acctItem = masterid;
                    }
                    if (masterid == null || ((masterid instanceof Long && (Long) masterid == 0))) {
                        writeReport(billid, itemKey, acctItem);
                        acctItem = null;
                    }
                } catch (Exception e) {
                    // Any exception during conversion is reported as a warning and drops the item,
                    // so the remaining items are still evaluated.
                    writeReport(billid, itemKey, acctItem);
                    acctItem = null;
                }
            }
            String flexField = itemComp.getFlexName();
            // Dropped items add nothing, so the returned entry can have an empty list.
            if (acctItem != null) {
                bizAssit.setAsstype(flexField);
                bizAssit.setAssval(acctItem.toString());
                bizAssitEntry.getBizAssits().add(bizAssit);
            }
		}
		return bizAssitEntry;
	}
    /**
     * Returns false as soon as a source-bill field variable's key maps to false. The key is
     * amountEntity, the field's entity extend name and its full property name, joined by '-'.
     * Example: 'entry', 'bill' and 'entry.material' give 'entry-bill-entry.material'. Other
     * variable kinds are ignored, and with no source-bill fields the result stays true.
     */
    private boolean getIsNeedGetValue(Collection<IVariableMode> vars, String amountEntity) {
	    boolean result = true;
        Map<String, Boolean> isNeedGetValueByBizasst = this.taskContext.getIsNeedGetValueByBizasst();
        for (IVariableMode var : vars) {
            if (var instanceof SourceBillFieldMode) {
                String key = amountEntity + "-" + 
                        ((EntityType)((SourceBillFieldMode)var).getSourceField().getParent()).getExtendName() + 
                        "-" + ((SourceBillFieldMode)var).getFullPropName();
                result = isNeedGetValueByBizasst.get(key);
                if (!result) return result;
            }
        }
        return result;
	}

    /**
     * The warning text is built by a supplier. It loads the dimension type's name once per item
     * key per thread through a thread-cached map, then formats it with the offending value. A
     * missing template passes a null template id.
     */
    private void writeReport(long billid, String itemKey, Object acctItem) {
        taskContext.getBuildVchContext().getReporter().AddErrorReport(taskContext.getBookInfo(), taskContext.getSourceBill(), billid, "", 
                taskContext.getTemplate() == null? null :taskContext.getTemplate().getId(), VoucherCheckItem.AcctItem, 
                VoucherErrLevel.Warning, () -> {
                    Map<String, String> assTypeNames = (Map<String, String>) ThreadCache.get("asstacttype_name", () -> new HashMap<>(4));
                    String value = assTypeNames.computeIfAbsent(itemKey, k -> BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(k), "ai_asstacttype","id,name").getString("name"));
                           return String.format(ResManager.loadKDString("获取核算维度[%1$s],ID:[%2$s] 出错，请检查凭证模板配置", "AsstGetHandle_0", "fi-ai-mservice", new Object[0]), value, acctItem);
                        }, taskContext.getBuildType(),
                    taskContext.getBookInfo().getBuildVoucherType().getValue() + "");
    }
	private void preCompile() {
		Compile();
	}
}
