/*
 * Builds extra entry-grid columns at runtime, and matching dynamic properties on the entity model,
 * for data-source fields and account-table fields. Data-source fields of type "0" become basedata
 * columns and those of type "1" become assistant-data columns. Every account-table field becomes
 * an account column. On the view side, createDynamicFieldEdit merges the design-time columns from
 * createDynamicEntryAp, turns them into runtime controls and appends them to the grid. On the
 * model side, rebuildEntityType first removes properties left by earlier runs, then adds clones of
 * the template properties basefactorshow, asstfactorshow and accfieldshow, each with an "_id"
 * reference property, and finally rebuilds the property indexes. View and model stay matched only
 * because both sides use each field's key as the column key and property name.
 */
package kd.fi.ai.util;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.entity.property.AccountProp;
import kd.bos.ext.fi.metadata.field.AccountField;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.fi.ai.formplugin.AcctTableField;
import kd.fi.ai.formplugin.DSField;

/**
 * Every method is static, and the class holds no state besides the assistant-data entity number.
 */
public class DynamicModifyViewAndModelUtil {

	// 辅助资料子单据体
	private static final String BOS_ASSISTANTDATA_DETAIL = "bos_assistantdata_detail";

	/**
	 * 创建动态字段，并加入控件集合中
	 * @param view
	 * @param entryKey
	 * @param dsFieldList
	 * @param acctFieldList
	 */
	public static void createDynamicFieldEdit(IFormView view, String entryKey, List<DSField> dsFieldList, List<AcctTableField> acctFieldList) {
		// Data-source columns come first and account columns follow, all under the same entry key
		// as the grid control.
		EntryAp entryAp = createDynamicEntryAp(entryKey, dsFieldList, acctFieldList);
		EntryGrid entryGrid = view.getControl(entryKey);

		// buildRuntimeControl turns the design-time entry into a container whose items are the
		// runtime field edits. Each edit gets the view before it joins the grid so that it is
		// bound to this form.
		List<Control> entryFieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
		for (Control fieldEdit : entryFieldEdits) {
			fieldEdit.setView(view);
			entryGrid.getItems().add(fieldEdit);
		}
	}

	/**
	 * 创建单据体
	 * @param entryKey
	 * @param dsFieldList
	 * @param acctFieldList
	 * @return
	 */
	public static EntryAp createDynamicEntryAp(String entryKey, List<DSField> dsFieldList, List<AcctTableField> acctFieldList) {
		EntryAp entryAp = createDynamicDsEntryAp(entryKey, dsFieldList);
		// Only the items of the account entry are kept: they are appended after the data-source
		// columns, and its own EntryAp object is discarded.
		EntryAp acctEntryAp = createDynamicAcctEntryAp(entryKey, acctFieldList);
		entryAp.getItems().addAll(acctEntryAp.getItems());
		return entryAp;
	}

	/**
	 * 给单据体创建动态字段,参考rebuildByDSEntityType方法中参数
	 * @param entryKey
	 * @param dsFieldList
	 * @return
	 */
	private static EntryAp createDynamicDsEntryAp(String entryKey, List<DSField> dsFieldList) {

		EntryAp entryAp = new EntryAp();
		entryAp.setKey(entryKey);

		// Lookup columns show the referenced record's number and name.
		String displayProp = "number,name";
		for (int i = 0; i < dsFieldList.size(); i++) {
			EntryFieldAp fieldAp = new EntryFieldAp();
			DSField entryField = dsFieldList.get(i);
			String columnKey = entryField.getFieldKey();
			// The id equals the key, so the column can be found by the same key that
			// rebuildByDSEntityType gives the model property.
			String columnId = columnKey;
			fieldAp.setId(columnId);
			fieldAp.setKey(columnKey);
			fieldAp.setName(entryField.getFieldName());
			fieldAp.setWidth(new LocaleString("140px"));
			fieldAp.setFireUpdEvt(false);
			fieldAp.setFreeze(false);
			fieldAp.setLock("");
			fieldAp.setQuickAddNew(false);

			// 此处仅有基础资料、辅助资料，没有枚举类型
			if ("0".equals(entryField.getDataType())) {
				// Type "0" is a basedata column that references the entity id carried by the
				// field.
				BasedataField field = new BasedataField();
				field.setId(columnId);
				field.setKey(columnKey);
				field.setBaseEntityId(entryField.getEntityId());
				field.setDisplayProp(displayProp);
				field.setViewDetail(false);
				fieldAp.setField(field);
			} else if ("1".equals(entryField.getDataType())) {
				AssistantField field = new AssistantField();
				field.setId(columnId);
				field.setKey(columnKey);
				// Assistant values are records of bos_assistantdata_detail. The field's entity id
				// is set as both parent and type id, which narrows the lookup to that one
				// assistant group.
				field.setBaseEntityId(BOS_ASSISTANTDATA_DETAIL);
				field.setAsstParentId(entryField.getEntityId());
				field.setAsstTypeId(entryField.getEntityId());
				field.setDisplayProp(displayProp);
				// The detail entity's metadata is read from MetadataDao once for every assistant
				// column.
				field.setEntityMetadata((EntityMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(BOS_ASSISTANTDATA_DETAIL, MetaCategory.Entity), MetaCategory.Entity));
				field.setViewDetail(false);
				fieldAp.setField(field);
			}
			entryAp.getItems().add(fieldAp);
		}

		return entryAp;
	}

	/**
	 * 给单据体创建核算项目的动态字段
	 * @param entryKey
	 * @param acctFieldList
	 * @return
	 */
	public static EntryAp createDynamicAcctEntryAp(String entryKey, List<AcctTableField> acctFieldList) {
		String displayProp = "number,name";

		EntryAp entryAp = new EntryAp();
        entryAp.setKey(entryKey);

        for (int i = 0; i < acctFieldList.size(); i++) {
        	EntryFieldAp fieldAp = new EntryFieldAp();
        	AcctTableField entryField = acctFieldList.get(i);
        	String columnKey = entryField.getFieldKey();
			String columnId = columnKey;

			fieldAp.setId(columnId);
			fieldAp.setKey(columnKey);
			// Account-table names arrive as plain strings, so they are wrapped in a LocaleString,
			// while data-source names are already localized.
			fieldAp.setName(new LocaleString(entryField.getAcctTableName()));
			fieldAp.setWidth(new LocaleString("140px"));
			fieldAp.setFireUpdEvt(false);
			fieldAp.setFreeze(false);
			fieldAp.setLock("");
			fieldAp.setQuickAddNew(false);

			// Unlike the data-source columns, account columns show the full name and allow viewing
			// detail.
			AccountField field = new AccountField();
			field.setId(columnId);
			field.setKey(columnKey);
			field.setDisplayFullname(true);
			field.setViewDetail(true);

			field.setDisplayProp(displayProp);
			fieldAp.setField(field);
            entryAp.getItems().add(fieldAp);
        }

		return entryAp;
	}

	/**
	 * 创建单据体的动态字段并重建实体数据
	 */
	public static void rebuildEntityType(MainEntityType mainEntityType, String entryKey, List<DSField> entryFields, List<AcctTableField> acctEntryFields) {
		// 获取原先绑定的对象
		EntryProp entry = (EntryProp) mainEntityType.getProperty(entryKey);// 得到entity 中的entry
		// All later steps mutate this row type in place, and the grid's rows are built from it.
		DynamicObjectType entryType = entry.getDynamicCollectionItemPropertyType();// 得到entry属性类型

		// First pass: removes properties left by an earlier call under the same keys, together
		// with their "_id" reference companions, so that re-adding them does not create
		// duplicates.
		for (int i = 0; i < entryFields.size(); i++) {
			DSField entryField = entryFields.get(i);
			String columnKey = entryField.getFieldKey();
			DynamicProperty property = entryType.getProperty(columnKey);// 动态属性名称
			if (property != null) {
				entryType.getProperties().remove(property);
			}
			// 删除引用主键属性，避免后续加入新字段时索引超出范围
			DynamicProperty propRefId = entryType.getProperty(columnKey + "_id");
			if (propRefId != null) {
				entryType.getProperties().remove(propRefId);
			}
		}
		// 移除原本单据体中带后缀的动态属性
		DataEntityPropertyCollection propColl = entryType.getProperties();
		// Second pass: drops every property whose name only starts with a template name. For
		// example, "basefactorshow1" is removed while "basefactorshow" itself is kept, because it
		// is the template that gets cloned later. The iterator's remove is used so that removal
		// during the loop is allowed.
		Iterator<IDataEntityProperty> propIter = propColl.iterator();
		while (propIter.hasNext()) {
			IDataEntityProperty prop = propIter.next();

			// 核算表/基础资料业务字段/辅助资料业务字段都带后缀,名称固定：accfieldshow/basefactorshow/asstfactorshow
			String propName = prop.getName();
			if (propName.startsWith("accfieldshow") && !propName.equals("accfieldshow")) {
				propIter.remove();
				continue;
			}

			if (propName.startsWith("basefactorshow") && !propName.equals("basefactorshow")) {
				propIter.remove();
				continue;
			}

			if (propName.startsWith("asstfactorshow") && !propName.equals("asstfactorshow")) {
				propIter.remove();
				continue;
			}
		}

		// Data-source properties are added before account properties, which matches the column
		// order built by createDynamicEntryAp.
		rebuildByDSEntityType(mainEntityType, entryKey, entryFields);

		rebuildByAcctEntityType(mainEntityType, entryKey, acctEntryFields);

		// Runs after all properties are added, so that the new properties get index entries.
		mainEntityType.createPropIndexsNoCache();
	}

	/**
	 * 源数据字段
	 * @param mainEntityType
	 * @param entryKey
	 * @param entryFields
	 * @return
	 */
	private static MainEntityType rebuildByDSEntityType(MainEntityType mainEntityType, String entryKey, List<DSField> entryFields) {
		// 1、获取原先绑定的对象
		EntryProp entry = (EntryProp) mainEntityType.getProperty(entryKey);// 得到entity 中的entry
		DynamicObjectType entryType = entry.getDynamicCollectionItemPropertyType();// 得到entry属性类型

		// 2、新增动态属性
		BasedataProp dsBasedataProp = null;
		// These template properties must already exist on the entry. Each new column starts as a
		// clone of one of them, so it inherits the template's other settings.
		BasedataProp baseDataProp = (BasedataProp) entryType.getProperty("basefactorshow");

		AssistantProp dsAssistantProp = null;
		AssistantProp assistantProp = (AssistantProp) entryType.getProperty("asstfactorshow");

		for (int i = 0; i < entryFields.size(); i++) {
			DSField entryField = entryFields.get(i);
			String columnKey = entryField.getFieldKey();
			LocaleString name = entryField.getFieldName();

			if ("0".equals(entryField.getDataType())) {
				try {
					// A clone failure is rethrown as a KDBizException carrying the same message.
					dsBasedataProp = (BasedataProp) baseDataProp.clone();
				} catch (CloneNotSupportedException e) {
					throw new KDBizException(e.getMessage());
				}
				dsBasedataProp.setBaseEntityId(entryField.getEntityId());
				// The complex type is loaded from EntityMetadataCache, so the property resolves
				// values against the referenced entity.
				dsBasedataProp.setComplexType(EntityMetadataCache.getDataEntityType(entryField.getEntityId()));
				// Alias and name are both set to the column key, the same key the view column
				// uses.
				dsBasedataProp.setAlias(columnKey);
				dsBasedataProp.setName(columnKey);
				dsBasedataProp.setDisplayName(name);

				// 加入到动态类型中
				entryType.addProperty(dsBasedataProp);

				// 添加主键属性，否则视图与模型匹配不上后续加入辅助资料导致索引超限
				addRefIdProp(entryField, dsBasedataProp, entryType);
			} else if ("1".equals(entryField.getDataType())) {
				try {
					dsAssistantProp = (AssistantProp) assistantProp.clone();
				} catch (CloneNotSupportedException e) {
					throw new KDBizException(e.getMessage());
				}

				// Mirrors the view's AssistantField: the entity id is set as both the assistant
				// parent id and the type id.
				dsAssistantProp.setAsstParentId(entryField.getEntityId());
				dsAssistantProp.setAsstTypeId(entryField.getEntityId());
				dsAssistantProp.setAlias(columnKey);
				dsAssistantProp.setName(columnKey);
				dsAssistantProp.setDisplayName(name);

				// 加入到动态类型中
				entryType.addProperty(dsAssistantProp);

				// 添加主键属性，否则视图与模型匹配不上后续加入辅助资料导致索引超限
				addRefIdProp(entryField, dsAssistantProp, entryType);
			}
		}

		return mainEntityType;
	}

	/**
	 * 添加主键属性，以便后续加入 不然加入新的索引时会超限
	 * @param entryField
	 * @param prop
	 * @param entryType
	 */
	private static void addRefIdProp(DSField entryField, BasedataProp prop, DynamicObjectType entryType) {
		// Chooses the metadata whose primary-key type decides the reference property's type.
		// Assistant properties use bos_assistantdata_detail, and all others use the field's entity
		// id.
		BasedataEntityType baseEntityType = null;
		if (prop instanceof AssistantProp) {
			baseEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(BOS_ASSISTANTDATA_DETAIL);
		} else {
			baseEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entryField.getEntityId());
		}
		// For example, a property named "basefactorshow1" gets the reference property
		// "basefactorshow1_id", which is the name the first pass of rebuildEntityType removes
		// again.
		String refPropName = prop.getName() + "_id";
		// A String primary key gets a varchar reference property, and any other key type gets a
		// long one.
		if (baseEntityType.getPrimaryKey().getPropertyType() == String.class) {
			VarcharProp refIdProp = new VarcharProp(true);
			refIdProp.setPrimaryKey(false);
			refIdProp.setDbIgnore(true);  // 不入库，仅作占位
			refIdProp.setName(refPropName);
			prop.setRefIdPropName(refPropName);
			prop.setRefIdProp(refIdProp);
			entryType.addProperty(refIdProp);
		} else {
			LongProp longRefIdProp = new LongProp(true);

			longRefIdProp.setPrimaryKey(false);
			// As in the varchar branch, the long reference property is not a primary key and is
			// not stored in the database.
			longRefIdProp.setDbIgnore(true);
			longRefIdProp.setName(refPropName);
			prop.setRefIdPropName(refPropName);
			prop.setRefIdProp(longRefIdProp);
			entryType.addProperty(longRefIdProp);
		}
	}

	/**
	 * 核算项目字段
	 * @param mainEntityType
	 * @param entryKey
	 * @param entryFields
	 * @return
	 */
	private static MainEntityType rebuildByAcctEntityType(MainEntityType mainEntityType, String entryKey, List<AcctTableField> entryFields) {
		// 1、获取原先绑定的对象
		EntryProp entry = (EntryProp) mainEntityType.getProperty(entryKey);// 得到entity 中的entry
		DynamicObjectType entryType = entry.getDynamicCollectionItemPropertyType();// 得到entry属性类型

		// 2、新增动态属性
		AccountProp accProp = null;
		// Every account column is a clone of the accfieldshow template property.
		AccountProp baseDataProp = (AccountProp) entryType.getProperty("accfieldshow");
		for (int i = 0; i < entryFields.size(); i++) {
			AcctTableField entryField = entryFields.get(i);
			String columnKey = entryField.getFieldKey();
			String name = entryField.getAcctTableName();

			try {
				accProp = (AccountProp) baseDataProp.clone();
			} catch (CloneNotSupportedException e) {
				throw new KDBizException(e.getMessage());
			}
			// Every account column references bd_accountview, whatever its table is.
			accProp.setBaseEntityId("bd_accountview");
			accProp.setComplexType(EntityMetadataCache.getDataEntityType("bd_accountview"));
			accProp.setAlias(columnKey);
			accProp.setName(columnKey);
			accProp.setDisplayName(new LocaleString(name));
			// Shows the full name, matching setDisplayFullname on the view's AccountField.
			accProp.setDisplayFullname(true);

			// 加入到动态类型中
			entryType.addProperty(accProp);

			// 添加主键属性，否则视图与模型匹配不上后续加入辅助资料导致索引超限
			addRefIdProp(entryField, accProp, entryType);
		}

		// Returns the same instance it was given, now carrying the added properties.
		return mainEntityType;
	}
	
}
