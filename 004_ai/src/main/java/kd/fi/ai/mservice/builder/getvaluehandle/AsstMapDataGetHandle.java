/*
 * Resolves an accounting-dimension value for a voucher field through a dimension mapping. At
 * construction, each factor source gets its own value handle. At evaluation, every factor value is
 * read from the row, stored raw, and also stored after passing through
 * BaseDataLoader.loadAcctItemMasterID. The mapping loaded for the book's accounting org is then
 * scanned: first its entries' ID data is compared with the raw values, then its mapped data is
 * compared with the converted values. The first matching entry yields its base-data ID, group ID
 * or text, depending on the mapping's value type.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.ai.AccountMapTypeFieldMapEntry;
import kd.fi.ai.AsstDimMapType;
import kd.fi.ai.AsstDimMapTypeEntry;
import kd.fi.ai.AsstactType;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;
import kd.fi.ai.mservice.dao.BaseDataLoader;

public class AsstMapDataGetHandle<T> extends AbstractGetValueHandle<T> {
	protected long asstDimMapID;
	protected List<VchTplAsstDimFactorSource> assSourceList;
	/**
	 * Factor key to the handle that reads that factor's value. Compile fills it, and getVars,
	 * GetVchFldValue and matchFunction iterate it. A later source with the same factor key
	 * replaces the earlier handle.
	 */
	private Map<String, AbstractGetValueHandle<?>> asstFactorHandles = new HashMap<>();

	/**
	 * Compile sets this to the tab-prefixed description line. When isautocheck is true,
	 * GetVchFldValue replaces it with the trace it accumulates.
	 */
	private String info;	//日志内容
	/**
	 * Off by default; when true, GetVchFldValue records diagnostic trace text in info.
	 */
	private boolean isautocheck = false;

	public boolean isIsautocheck() {
		return isautocheck;
	}

	public void setIsautocheck(boolean isautocheck) {
		this.isautocheck = isautocheck;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public AsstMapDataGetHandle(ISingleTaskContext taskContext, long asstDimMapID,
			List<VchTplAsstDimFactorSource> assSourceList) {
		super(taskContext);
		this.asstDimMapID = asstDimMapID;
		this.assSourceList = assSourceList;

		// Compile runs during construction, so asstFactorHandles and description are ready before
		// any value is requested.
		preCompile();
	}

	public void Compile() {
		StringBuilder desc = new StringBuilder(ResManager.loadKDString("取核算维度映射：", "AsstMapDataGetHandle_0", "fi-ai-mservice", new Object[0]));
		for (VchTplAsstDimFactorSource source : this.assSourceList) {
			// A source with a source field key reads that field directly as a Long factor. Any
			// other source gets a handle that derives the value from the source's mapping
			// expression.
			if (StringUtils.isNotBlank(source.getSourceFieldKey())) {
				AsstFactorHandle<Long> factorHandle = new AsstFactorHandle<>(this.taskContext, source.getSourceFieldKey(), null);
				this.asstFactorHandles.put(source.getFactorKey(), factorHandle);
				desc.append(source.getFactorName()).append("+");
			} else {
				AsstGetFromMappingExpHandel factorHandle = new AsstGetFromMappingExpHandel(this.taskContext, source);
				this.asstFactorHandles.put(source.getFactorKey(), factorHandle);
				desc.append(source.getFactorName()).append("+");
			}
		}
		
	    // Drops the trailing '+' left by the loop; for example, factors A and B give the prefix
	    // followed by 'A+B'.
	    this.description = desc.substring(0, desc.length() - 1);
	    this.info = "\t | \t\t" + this.description + "\n";
	}
	
	/**
	 * 获取参与取值的变量
	 *
	 */
	public List<IVariableMode> getVars() {
		List<IVariableMode> vars = new ArrayList<>();
		
		// Collects the variables of every factor handle, so callers know which fields evaluation
		// reads; duplicates across handles are kept.
		for (AbstractGetValueHandle<?> factorHandle : this.asstFactorHandles.values()) {
			vars.addAll(factorHandle.getVars());
		}
		
		return vars;
	}
	@SuppressWarnings("unchecked")
	public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
		StringBuilder infoJilu = new StringBuilder();
		if (this.isautocheck) {  //生成日志
			infoJilu.append(this.info);
		}
		/*根据核算维度获取mappingid,在根据mappingid查询mappingbilltype--把分录信息取出*/
		Long qFilterId = BaseDataLoader.getBaseDataByMasterId("ai_asstdimmaptype", this.asstDimMapID, this.taskContext.getBookInfo().getAcctOrgId());
		AsstDimMapType asstDimMap = BaseDataLoader.loadAsstdimmaptype(this.taskContext.getBuildVchContext(), qFilterId);
		List<AccountMapTypeFieldMapEntry> fieldmapentry = asstDimMap.fieldMapEntrys;
		Map<String, String> fieldKeyMap = new HashMap<>(fieldmapentry.size()); //根据entityid找对应的fieldkey ：分录
		Map<String, String> entityFieldMap = new HashMap<>(fieldmapentry.size()); //传入到后期找基础数据pk的参数
		Map<String, Long> assistIdMap = new HashMap<>(5);//存基础数据、辅助资料分类（用于后续区分基础数据和辅助资料）
		// Links each mapping field whose entity id equals a source's factor key. Data type "0"
		// looks up the entity id itself. Any other data type treats the entity id as a numeric
		// assistant-data category: it looks up bos_assistantdata_detail and stores the parsed
		// category, so a non-numeric id throws NumberFormatException. Only the first matching
		// source per field counts.
		for (AccountMapTypeFieldMapEntry fieldMap : fieldmapentry) {
			String entityid = fieldMap.getEntityid();
			for (VchTplAsstDimFactorSource source : assSourceList) {
				if(entityid.equals(source.getFactorKey())) {
					fieldKeyMap.put(entityid, fieldMap.getFieldkey());
					if ("0".equals(source.getDataType())) {
						entityFieldMap.put(fieldMap.getFieldkey(), entityid);
						break;
					} else {//辅助资料：找实体
						entityFieldMap.put(fieldMap.getFieldkey(), "bos_assistantdata_detail");
						assistIdMap.put(fieldMap.getFieldkey(), Long.parseLong(entityid));
						break;
					}
				}
			}
		}

		if (this.isautocheck) {  //生成日志
			infoJilu.append("\t | \t\t");
			infoJilu.append("prepare mappingid：");
			infoJilu.append(this.asstDimMapID);
			infoJilu.append("\n");
			infoJilu.append("\t | \t\t");
			infoJilu.append("query permission mappingid：");
			infoJilu.append(asstDimMap.getId());
			infoJilu.append("\n");
			infoJilu.append("\t | \t\t");
			infoJilu.append(ResManager.loadKDString("核算维度映射关系：", "AccountGetFromMapHandle_2", "fi-ai-mservice", new Object[0]));
			infoJilu.append("fieldKey：");
			infoJilu.append(fieldKeyMap);
			infoJilu.append(" ;---entityFieldMap");
			infoJilu.append(entityFieldMap);
			infoJilu.append("\n");
		}
		Map<String,Object> fieldKeyValue = new HashMap<String, Object>(this.asstFactorHandles.size());
		Map<String,Object> fieldKeyIdValue = new HashMap<String, Object>(this.asstFactorHandles.size());
		// Each factor value is stored under its mapping field key twice: raw in fieldKeyIdValue,
		// and converted (with the field's entity and category) in fieldKeyValue, where null
		// becomes 0L. A factor with no mapped field is stored under a null key.
		for (Map.Entry<String, AbstractGetValueHandle<?>> factorEntrySet : this.asstFactorHandles.entrySet()) {
			String factorKey = factorEntrySet.getKey();
			AbstractGetValueHandle<?> handle = factorEntrySet.getValue();
			Object factorValue = handle.GetVchFldValue(fldProperties, sourceRow, extRow);
			String fieldKey = fieldKeyMap.get(factorKey);
			fieldKeyIdValue.put(fieldKey, factorValue);
			factorValue = BaseDataLoader.loadAcctItemMasterID(this.taskContext.getBuildVchContext(), 
					factorValue, entityFieldMap.get(fieldKey), this.taskContext.getBookInfo().getAcctOrgId(), assistIdMap.get(fieldKey));
			if(null == factorValue) {
				factorValue = 0L;
			}
			fieldKeyValue.put(fieldKey, factorValue);
		}

		if (this.isautocheck) {  //生成日志
			infoJilu.append("\t | \t\t");
			infoJilu.append("toGet-assist-Prop:");
			infoJilu.append("-----");
			infoJilu.append("fieldKeyMap:");
			infoJilu.append(fieldKeyMap);
			infoJilu.append(";   ");
			infoJilu.append("fieldKeyValue:");
			infoJilu.append(fieldKeyValue);
			infoJilu.append("\n");
			infoJilu.append("\t | \t\t");
			infoJilu.append(";   ");
			infoJilu.append("fieldKeyIdValue:");
			infoJilu.append(fieldKeyIdValue);
			infoJilu.append("\n");
			infoJilu.append("\t | \t\t");
			infoJilu.append("start to matching data !");
			infoJilu.append("\n");
			// Each call starts its trace from the current info, so traces from successive calls
			// accumulate.
			this.info = infoJilu.toString();
		}
		/*以下是核算维度映射匹配过程，维度编码和维度实体都需要遍历*/
		List<AsstDimMapTypeEntry> entryentity = asstDimMap.entrys;
		//--先用mappingData存放的id做匹配（被核算基础资料）	
		T assData = matchAsstData(entryentity,fieldKeyIdValue,asstDimMap.getAsstactType(),true);
		// A null from the ID pass falls through to the converted-value pass. This happens whether
		// no entry matched or the matched entry's value was null.
		if(assData != null) {
			return assData;
		}
		//--再用mappingData存放的数据做匹配（核算维度分组，员工表，）
		assData = matchAsstData(entryentity,fieldKeyValue,asstDimMap.getAsstactType(),false);
		return assData;
	}
	/*核算维度映射获取维度编码数据主要方法*/
	@SuppressWarnings("unchecked")
	private T matchAsstData(List<AsstDimMapTypeEntry> entryentity,Map<String, Object> fieldKeyValue,AsstactType asstacttype,boolean flag ) {
		// Entries are scanned in list order and the first match wins; flag selects the ID map
		// (true) or the data map (false).
		for (AsstDimMapTypeEntry entry : entryentity) {
			boolean match = false;//遍历分录是否匹配上
			@SuppressWarnings("rawtypes")
			Map mapData = flag ? entry.getMapIdData() : entry.getMapData();
			//这里进行维度值比较
			for (Map.Entry<String, Object> fieldEntrySet:fieldKeyValue.entrySet()) {
				String fieldKey = fieldEntrySet.getKey();
				Object factorDataPk = mapData.get(fieldKey);//当前分录对应字段的维度的数据
				Object fieldValue = fieldEntrySet.getValue();
				// Pairs with a null on either side are skipped. An entry matches only if at least
				// one pair was compared and every compared pair was equal. Example: values {f1:5,
				// f2:7} against entry {f1:5} match, because f2 is absent there; against {f1:5,
				// f2:8} the loop breaks at f2 with false.
				if(factorDataPk!= null && fieldValue != null) {
					match = fieldValue.equals(factorDataPk);
					if(!match) {
						break;//跳过匹配，进行分录下一次循环
					}
				}
			}
			if(match) {//匹配上
				// Value type '1' returns the entry's base-data ID, '2' its dimension-group data ID
				// and '3' its text. Any other type returns null for the matched entry, which still
				// ends the scan.
				String valuetype = asstacttype.getValueType();//获取返回核算维度编码的类型
				T assData = null;
				if("1".equals(valuetype)) {//基础资料
					assData = (T)entry.getAsstid();
				}else if("2".equals(valuetype)) {//核算维度分组
					assData = (T)entry.getAsstdataid();
				}else if("3".equals(valuetype)) {//文本
					assData = (T)entry.getText();
				}
				if (this.isautocheck) {  //生成日志
					StringBuilder infoJilu = new StringBuilder();
					infoJilu.append(this.info);
					infoJilu.append("\n");
					infoJilu.append("\t | \t\t");
					infoJilu.append("the result is: ");
					infoJilu.append(valuetype);
					infoJilu.append("\n");
					infoJilu.append("\t | \t\t");
					infoJilu.append(assData);
				}
				return assData;
			}
		}
		return null;
	}
	private void preCompile() {
		Compile();
	}
	/**
	 * Forwards matchFunction only to factor handles that are FormulaGetHandle; other handles are
	 * left untouched.
	 */
	public void matchFunction(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		for (AbstractGetValueHandle<?> factorHandle : this.asstFactorHandles.values()) {
			if(factorHandle instanceof FormulaGetHandle) {
				((FormulaGetHandle) factorHandle).matchFunction(fldProperties, sourceRow); 
			}
		}
	}
	public String getInfo() {
		return info;
	}
}
