/*
 * Works out the supplementary cash flow item id for a voucher line from a VchTplCashflow
 * configuration. The parent is built with the configured source field and a default of 0.
 * cashflowConfig is then stored and cashflowCompile runs, setting valueMode and description by
 * source type: a fixed id, a GetMappingBaseData formula, or a plain expression. GetVchFldValue
 * evaluates that mode and maps the result to the id of the item with the same number in the book's
 * accounting org. It returns 0 when nothing resolves. A local cache maps item ids to numbers, so
 * repeat lookups skip the database.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix;
import kd.bos.ext.fi.ai.dap.cache.DapLocalCache;
import kd.bos.ext.fi.ai.dap.cache.LocalCacheKey;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.CashFlowItem;
import kd.fi.ai.VchSupDataMapping;
import kd.fi.ai.VchTplCashflow;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

/**
 * 辅助项现金流量取值
 *
 */
public class SuppcfitemGetHandle extends FormulaGetHandle<Long> {
	/**
	 * Read both when compiling and on every value request, because the source type also decides
	 * how GetVchFldValue interprets the evaluated value.
	 */
	private VchTplCashflow cashflowConfig;

	public SuppcfitemGetHandle(ISingleTaskContext taskContext, VchTplCashflow cashflowConfig) {
		super(taskContext, cashflowConfig.getSourcefield(), 0l);
		this.cashflowConfig = cashflowConfig;
		// Runs after the parent constructor, so whatever valueMode and description the parent set
		// are replaced. A source type that matches none of "fix", "mapping" or "exp" leaves the
		// parent's settings in place.
		preCashflowCompile();
	}

	@Override
	public List<IVariableMode> getVars() {
		return super.getVars();
	}

	public void cashflowCompile() {
		if ("fix".equalsIgnoreCase(cashflowConfig.getSourcetype())) {
			// The constant is a raw item id; conversion to the accounting org's item happens later
			// in GetVchFldValue through getValueForID.
			valueMode = new ConstMode<Long>((Long) cashflowConfig.getSuppcfid());
			description = ResManager.loadKDString("现金流量取固定值", "CashflowGetHandle_0", "fi-ai-mservice", new Object[0]);
			return;
		}
		if ("mapping".equalsIgnoreCase(cashflowConfig.getSourcetype())) {
			List<VchSupDataMapping> vchsupDatas = cashflowConfig.getVchSupDataMapping();
			// A non-empty mapping list wins over supexp and supsourcefield, which are only tried
			// when it is null or empty.
			if (null != vchsupDatas && !vchsupDatas.isEmpty()) {
				StringBuilder builder = new StringBuilder("GetMappingBaseData('");
				int row = 0;
				for (VchSupDataMapping vchSupData : vchsupDatas) {
					String factorEnKey = vchSupData.getFactorkey();
					String currentBillId;
					// A field factor passes the id of that source field, while a non-field factor
					// passes its expression key unchanged.
					if (vchSupData.isField())
						currentBillId = vchSupData.getFactorsource() + ".id";
					else
						currentBillId = vchSupData.getExpkey();
					// The first entry also carries the fixed arguments and the mapping id, and
					// later entries add key/value pairs. With keys k1 (field src) and k2
					// (expression e2) and mapping id 9, the result is
					// GetMappingBaseData('k1',src.id,'','id','9','k2',e2).
					if (row < 1)
						builder.append(factorEnKey).append("',").append(currentBillId).append(",'','id','")
								.append(cashflowConfig.getSupmappingid()).append("'");
					else
						builder.append(",'").append(factorEnKey).append("',").append(currentBillId);
					row++;
				}
				builder.append(")");
				valueMode = new FormulaMode<Long>(taskContext, builder.toString());
				description = String.format(ResManager.loadKDString("现金流量取映射值：%s", "CashflowGetHandle_1", "fi-ai-mservice", new Object[0]),
						formula);
				return;
			}

			// With no mapping rows, the expression itself is the lookup value. For supexp x and
			// mapping id 9, this gives GetMappingBaseData("", x, "", "id", "9").
			if (StringUtils.isNotEmpty(cashflowConfig.getSupexp())) {
				StringBuilder sBuilder = new StringBuilder();
				sBuilder.append("GetMappingBaseData(\"\", ").append(cashflowConfig.getSupexp()).append(", \"\", \"")
						.append("id").append("\", \"").append(cashflowConfig.getSupmappingid()).append("\")");
				valueMode = new FormulaMode<Long>(taskContext, sBuilder.toString());
				description = String.format(ResManager.loadKDString("现金流量取映射值：%s", "CashflowGetHandle_1", "fi-ai-mservice", new Object[0]),
						formula);
				return;
			}

			// Same shape as the expression case, but the lookup value is the id of the configured
			// source field.
			if (StringUtils.isNotEmpty(cashflowConfig.getSupsourcefield())) {
				StringBuilder sBuilder = new StringBuilder();
				sBuilder.append("GetMappingBaseData(\"\", ").append(cashflowConfig.getSupsourcefield())
						.append(".id, \"\", \"").append("id").append("\", \"")
						.append(cashflowConfig.getSupmappingid()).append("\")");
				valueMode = new FormulaMode<Long>(taskContext, sBuilder.toString());
				description = String.format(ResManager.loadKDString("现金流量取映射值：%s", "CashflowGetHandle_1", "fi-ai-mservice", new Object[0]),
						formula);
				return;
			}
			// With no mapping source at all the value is 0, which getValueForID turns back into 0
			// without a database load.
			valueMode = new ConstMode<Long>((Long) 0l);
			description = ResManager.loadKDString("未设置现金流量映射来源", "CashflowGetHandle_2", "fi-ai-mservice", new Object[0]);
			return;

		}
		// For expressions the evaluated result is treated as an item number, not an id; see the
		// else branch of GetVchFldValue.
		if ("exp".equalsIgnoreCase(cashflowConfig.getSourcetype())) {
			valueMode = new FormulaMode<Long>(taskContext, cashflowConfig.getSupexp());
			description = String.format(ResManager.loadKDString("现金流量取映射值：%s", "CashflowGetHandle_1", "fi-ai-mservice", new Object[0]),
					cashflowConfig.getSupdescription());
			return;
		}
	}

	@Override
	public Long GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow,
			DynamicObject extRow) {
		long acctOrgID = taskContext.getBookInfo().getAcctOrgId();
		if ("mapping".equalsIgnoreCase(cashflowConfig.getSourcetype())
				|| "fix".equalsIgnoreCase(cashflowConfig.getSourcetype())) {
			Long cashflowitem = 0l;
			Object fldValue = super.GetVchFldValue(fldProperties, sourceRow, extRow);
			// Null or a blank string gives 0. Any other value is cast to Long, so fixed and
			// mapping modes must evaluate to a Long id.
			if (fldValue != null && (!(fldValue instanceof String) || !StringUtils.isBlank(fldValue))) {
				cashflowitem = getValueForID((Long) fldValue);
			} else {
				cashflowitem = 0l;
			}
			return cashflowitem;
		} else {
			// Reached for "exp" and any other source type. The value's string form is looked up as
			// a cash flow item number in the accounting org, and no match gives 0.
			Object number = super.GetVchFldValue(fldProperties, sourceRow, extRow);
			Long cashId = 0l;
			if (number != null && StringUtils.isNotEmpty(number.toString())) {
				CashFlowItem cfi = BaseDataLoader.loadCashflowItemByNumAndOrg(taskContext.getBuildVchContext(),
						String.valueOf(number), acctOrgID);
				cashId = cfi == null ? 0l : cfi.getId();
			}
			return cashId;
		}
	}

	/**
	 * A zero configured id is returned without any lookup. A nonzero id whose number has no item
	 * in the org comes back as 0.
	 */
	public Long GetVchSuppCFValue() {
		// A nonzero configured id is resolved to the item of the current accounting org.
		Long vchSuppCFValue = cashflowConfig.getSuppcfitemid();
		if (cashflowConfig.getSuppcfitemid() != 0l) {
			vchSuppCFValue = getValueForID(cashflowConfig.getSuppcfitemid());
		}
		return vchSuppCFValue;
	}

	private Long getValueForID(long cashitemId) {
		long acctOrgID = taskContext.getBookInfo().getAcctOrgId();
		// The key holds only the item id, and the org-specific lookup happens after the cache, so
		// one cached number serves every accounting org.
		LocalCacheKey cacheKey = LocalCacheKey.getCacheKey(CacheKeyPrefix.GL_ACCOUNT_BASEDATAFILED,
				new Object[] { "CfItemNumberCache", cashitemId });
		String cfNum = DapLocalCache.get(cacheKey, String.class);
		// The database is queried only on a cache miss with a nonzero id. A number is cached only
		// when the item is found, so an unknown id is queried again each time.
		if (StringUtils.isBlank(cfNum) && cashitemId != 0l) {
			DynamicObject cashitem = BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem", "number",
					new QFilter("id", "=", cashitemId).toArray());
			if (cashitem != null) {
				cfNum = cashitem.getString("number");
				DapLocalCache.put(cacheKey, cfNum);
			}
		}
		CashFlowItem cfi = null;
		// A missing number skips the org lookup, and the method returns 0.
		if (cfNum != null) {
			cfi = BaseDataLoader.loadCashflowItemByNumAndOrg(taskContext.getBuildVchContext(), cfNum, acctOrgID);
		}
		return cfi == null ? Long.valueOf(0l) : cfi.getId();
	}

	private void preCashflowCompile() {
		cashflowCompile();
	}
}
