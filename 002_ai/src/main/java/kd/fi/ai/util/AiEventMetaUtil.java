/*
 * Builds an in-memory MainEntityType from an ai_eventclass record, so an event class can be
 * handled like an ordinary entity. getEntityType looks in a local cache by event id. On a miss it
 * loads the record and hands it to getEntityTypeForDyn. That method adds the id field, then one
 * property per field row, then a default org field if no field named org was declared. Field rows
 * become typed properties through createProperty and the init helpers, and entry-typed rows become
 * EntryType properties built from their sub-rows. Event-typed fields call getEntityType again for
 * the referenced event class, so nested event types are resolved the same way.
 */
package kd.fi.ai.util;

import java.util.List;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.ai.AiEventClassDataColumn;
import kd.fi.ai.SubEnteyEntity;
import kd.fi.ai.cache.AiEntityMetadataLocalCache;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.enums.AiFiledTypeEnum;
import kd.fi.ai.event.AiEventProp;

public class AiEventMetaUtil {

    /**
     * Entity key of the organization type that the default org property added in
     * endInitMetaEntityBaseInfo points to.
     */
    public static final String ENTITY_BOSORG = "bos_org";
    /**
     * Property name checked before the default org field is added; a declared field named org
     * suppresses it.
     */
    public static final String DEFAULT_ORG = "org";

    /**
     * Returns the entity type for an event class id. Returns null when no ai_eventclass record
     * matches, or when the record has no field rows. A cache hit is cast and returned unchanged,
     * so anything stored under this key must be a MainEntityType.
     */
    public static MainEntityType getEntityType(Object eventPK) {
        LocalMemoryCache localCache = AiEntityMetadataLocalCache.getLocalCache();
        // The key combines a fixed prefix with the event id, so each event class has its own cache
        // slot.
        String cacheKey = CacheKey.getKey("ai-eventclass-cache", eventPK);
        Object cahceResult = localCache.get(cacheKey);
        MainEntityType entityType;
        if (null != cahceResult) {
            entityType = (MainEntityType) cahceResult;

        } else {
            QFilter filter = new QFilter("id", "=", eventPK);
            // Loads the header, the field rows and their entry sub-rows in one query.
            // registerMissingProperty and createEntryType read exactly these names, so a field
            // they start to read must also be listed here.
            String selectFields =
                    "number,name,fieldentryentity.fieldname, fieldentryentity.fieldalias,fieldentryentity.fieldtype,fieldentryentity.refobj,fieldentryentity.eventclass,fieldentryentity.assistant,entryentity.entryfieldname,entryentity.entryfieldalias,entryentity.entryfieldtype,entryentity.entryrefobj,entryentity.entryassistant";
            DynamicObject dyEventClass = BusinessDataServiceHelper.loadSingleFromCache("ai_eventclass", selectFields,
                    new QFilter[] {filter});
            if (dyEventClass == null) {
                return null;
            }
            // This can still be null when the record exists but has no field rows.
            entityType = getEntityTypeForDyn(dyEventClass);

        }
        return entityType;
    }

    /**
     * Builds the type from an already loaded record and returns null, before any property is
     * added, when there are no field rows. Order matters: the base info runs first so id is the
     * first property, and endInitMetaEntityBaseInfo runs last so it can see whether the rows
     * declared an org field.
     */
    public static MainEntityType getEntityTypeForDyn(DynamicObject dyEventClass) {
        MainEntityType entityType = new MainEntityType();
        DynamicObjectCollection fieldEntries = dyEventClass.getDynamicObjectCollection("fieldentryentity");
        if (fieldEntries == null || fieldEntries.isEmpty()) {
            return null;
        }
        String number = dyEventClass.getString("number");
        String displayName = dyEventClass.getString("name");
        initMetaEntityBaseInfo(entityType, number, displayName);
        registerMissingProperty(entityType, fieldEntries);
        endInitMetaEntityBaseInfo(entityType);
        return entityType;
    }

    /**
     * Names the type after the event class number, tags it with app id ai and marks it as not
     * stored in the database. The Long id property with alias fid is added before any field.
     */
    private static void initMetaEntityBaseInfo(MainEntityType entityType, String number, String displayName) {
        entityType.setName(number);
        entityType.setAppId("ai");
        entityType.setDisplayName(new LocaleString(displayName));
        entityType.setDbIgnore(true);
        PKFieldProp idProp = new LongProp();
        idProp.setAlias("fid");
        idProp.setName("id");
        entityType.addProperty(idProp);
    }

    /**
     * 缺少组织字段时，补充默认的业务单元组织字段
     */
    private static void endInitMetaEntityBaseInfo(MainEntityType entityType) {
        // Only the exact name org counts; an organization field under another name still gets this
        // default added beside it.
        DataEntityPropertyCollection properties = entityType.getProperties();
        IDataEntityProperty defalutOrgProp = properties.get(DEFAULT_ORG);
        if (defalutOrgProp == null) {
            // The org property points at bos_org, and its reference id property is named org_Id,
            // matching the <name>_Id naming given to other basedata fields.
            OrgProp orgProp = new OrgProp();
            MainEntityType orgType = EntityMetadataCache.getDataEntityType(ENTITY_BOSORG);
            orgProp.setComplexType(orgType);
            orgProp.setBaseEntityId(ENTITY_BOSORG);
            orgProp.setRefIdPropName("org_Id");
            PKFieldProp idProp = new LongProp();
            idProp.setName("org_Id");
            orgProp.setRefIdProp(idProp);
            orgProp.setAlias("fid");
            orgProp.setName(DEFAULT_ORG);
            orgProp.setDisplayName(new LocaleString(
                    ResManager.loadKDString("业务单元", "AiEventMetaUtil_0", "fi-ai-common", new Object[0])));
            entityType.addProperty(orgProp);

        }
    }

    /**
     * Turns each field row into a property on the type. Rows of entry type build a nested
     * EntryType from their own sub-rows. Rows of any other type go through createProperty, and
     * rows whose type it does not recognize are skipped without error.
     */
    private static void registerMissingProperty(MainEntityType entityType, DynamicObjectCollection fieldEntries) {

        DynamicProperty prop = null;

        for (DynamicObject dyField : fieldEntries) {
            String fieldName = dyField.getString("fieldname");
            String aliasName = dyField.getString("fieldalias");
            String fieldType = dyField.getString("fieldtype");
            DynamicObject refObj = dyField.getDynamicObject("refobj");
            DynamicObject eventClass = dyField.getDynamicObject("eventclass");
            DynamicObject assistant = dyField.getDynamicObject("assistant");
            if (AiFiledTypeEnum.AI_ENTRY.getValue().equals(fieldType)) {
                DynamicObjectCollection dySubEnties = dyField.getDynamicObjectCollection("entryentity");
                // An entry row with no sub-rows adds nothing, not even an empty entry.
                if (dySubEnties == null || dySubEnties.isEmpty()) {
                    continue;
                }
                EntryType entryType = createEntryType(dySubEnties, fieldName, new LocaleString(aliasName));
                entryType.setAlias("t_ai_xxx");
                EntryProp entryProp = new EntryProp(fieldName, entryType);
                entryProp.setDisplayName(new LocaleString(aliasName));
                // Entry rows are keyed by entryid, while the entry type itself names its primary
                // key id with alias fentryid.
                entryProp.setKeyFieldId("entryid");
                entityType.addProperty(entryProp);
            } else {
                AiEventClassDataColumn column =
                        new AiEventClassDataColumn(fieldName, aliasName, fieldType, refObj, "", eventClass, assistant);
                // createProperty returns null for an unrecognized field type, and the null check
                // below drops that row.
                prop = createProperty(column);
                if (null != prop) {
                    // Basedata fields get alias f<name>id and others f<name>: a basedata field
                    // customer becomes fcustomerid, and a text field memo becomes fmemo.
                    if (prop instanceof BasedataProp) {
                        prop.setAlias("f" + column.getFieldName() + "id");
                    } else {
                        prop.setAlias("f" + column.getFieldName());
                    }
                    // The name and display name set here replace those set by the init helpers,
                    // such as the assistant record id that initAssistantProp gives as name.
                    prop.setName(column.getFieldName());
                    prop.setDisplayName(new LocaleString(column.getFieldAlias()));
                    prop.setDbIgnore(true);
                    entityType.addProperty(prop);
                    // The reference id property is registered beside its basedata property under
                    // <name>_Id, for example customer_Id, so the referenced id has its own
                    // property.
                    if (prop instanceof BasedataProp) {
                        DynamicProperty refIdProp = (DynamicProperty)(((BasedataProp)prop).getRefIdProp());
                        refIdProp.setName(prop.getName() + "_Id");
                        entityType.addProperty(refIdProp);
                    }
                }
            }
        }


    }

    /**
     * 创建属性
     */
    private static DynamicProperty createProperty(AiEventClassDataColumn column) {
        // Chooses the property class from the field type value. Basedata, assistant and event
        // types are also wired to their referenced entity by the matching init helper.
        Object o = null;
        String fieldType = column.getFieldType();
        if (AiFiledTypeEnum.AI_TXT.getValue().equals(fieldType)) {
            o = new TextProp();
        } else if (AiFiledTypeEnum.AI_NUMBER.getValue().equals(fieldType)) {
            o = new DecimalProp();
        } else if (AiFiledTypeEnum.AI_DATE.getValue().equals(fieldType)) {
            o = new DateProp();
        } else if (AiFiledTypeEnum.AI_BASEDATA.getValue().equals(fieldType)) {
            BasedataProp bdp = new BasedataProp();
            // The unit and currency subclasses are chosen by the field's own name, compared
            // ignoring case, not by the referenced object. A basedata field named BD_Currency
            // therefore gets a CurrencyProp.
            if ("bd_measureunits".equalsIgnoreCase(column.getFieldName())) {
                bdp = new UnitProp();
            } else if ("bd_currency".equalsIgnoreCase(column.getFieldName())) {
                bdp = new CurrencyProp();
            }
            initBasedataProp(bdp, column);
            o = bdp;
        } else if (AiFiledTypeEnum.AI_ASSISTANT.getValue().equals(fieldType)) {
            AssistantProp atp = new AssistantProp();
            initAssistantProp(atp, column);
            o = atp;
        } else if (AiFiledTypeEnum.AI_BOOLEAN.getValue().equals(fieldType)) {
            o = new BooleanProp();
        } else if (AiFiledTypeEnum.AI_EVENT.getValue().equals(fieldType)) {
            AiEventProp bdp = new AiEventProp();
            initEventProp(bdp, column);
            o = bdp;
        }
        // Types without a branch, the entry type included, leave o null, so the method returns
        // null.
        return (DynamicProperty)o;
    }

    /**
     * 创建分录
     */
    private static EntryType createEntryType(DynamicObjectCollection dyEnties, String fieldName,
        LocaleString displayName) {
        // Builds the entry type for one entry field from its sub-rows, named after that field.
        EntryType entryType = new EntryType();
        entryType.setName(fieldName);
        entryType.setDisplayName(displayName);
        // Every entry type gets a Long primary key property named id with alias fentryid, added
        // before the sub-row fields.
        LongProp entryPkIdProp = new LongProp();
        entryPkIdProp.setAlias("fentryid");
        entryPkIdProp.setName("id");
        entryPkIdProp.isPrimaryKey();
        entryType.addProperty(entryPkIdProp);
        String subEntryData = "";
        DynamicProperty prop = null;
        AiEventClassDataColumn column = null;

        for (DynamicObject dyField : dyEnties) {
            String subFieldName = dyField.getString("entryfieldname");
            String subAliasName = dyField.getString("entryfieldalias");
            String subFieldType = dyField.getString("entryfieldtype");
            DynamicObject subRefObj = dyField.getDynamicObject("entryrefobj");
            DynamicObject entryassistant = dyField.getDynamicObject("entryassistant");
            column = new AiEventClassDataColumn(subFieldName, subAliasName, subFieldType, subRefObj, entryassistant);
            // Rows typed as entries add no property to this entry type, since every such row
            // reaches the continue below.
            if (AiFiledTypeEnum.AI_ENTRY.getValue().equals(subFieldType)) {
                if (StringUtils.isNotEmpty(subEntryData)) {
                    List<SubEnteyEntity> subEntities =
                        SerializationUtils.fromJsonStringToList(subEntryData, SubEnteyEntity.class);
                    if (subEntities == null || subEntities.isEmpty()) {
                        continue;
                    }
                    EntryType subEntryType = createSubEntryType(subEntities, subFieldName, new LocaleString(subAliasName));
                    EntryProp subEntryProp = new EntryProp(subFieldName, subEntryType);
                    subEntryProp.setDisplayName(new LocaleString(subAliasName));
                }
                continue;
            } else {
                // Other sub-rows follow the same alias and <name>_Id rules as the head fields in
                // registerMissingProperty.
                prop = createProperty(column);
                if (null != prop) {
                    if (prop instanceof BasedataProp) {
                        prop.setAlias("f" + column.getFieldName() + "id");
                    } else {
                        prop.setAlias("f" + column.getFieldName());
                    }
                    prop.setName(column.getFieldName());
                    prop.setDisplayName(new LocaleString(column.getFieldAlias()));
                    entryType.addProperty(prop);
                    if (prop instanceof BasedataProp) {
                        DynamicProperty refIdProp = (DynamicProperty)(((BasedataProp)prop).getRefIdProp());
                        refIdProp.setName(prop.getName() + "_Id");
                        entryType.addProperty(refIdProp);
                    }
                }
            }
        }
        return entryType;
    }

    /**
     * 创建分录的子分录
     */
    private static EntryType createSubEntryType(List<SubEnteyEntity> subEntities, String fieldName,
        LocaleString displayName) {
        // Builds an entry type from deserialized SubEnteyEntity items, using the same alias and
        // <name>_Id rules as head and entry fields.
        EntryType et = new EntryType();
        et.setName(fieldName);
        et.setDisplayName(displayName);
        DynamicObject dySubRefObj = null;
        DynamicProperty prop = null;
        AiEventClassDataColumn column = null;
        for (SubEnteyEntity objField : subEntities) {
            String subFieldName = objField.getEntryfieldname();
            String subAliasName = objField.getFieldsubalias();
            String subFieldType = objField.getFieldsubtype();
            String subRefObj = objField.getRefobjsub();
            // Here refobj arrives as JSON text and is deserialized only when it is non-empty. The
            // resulting object is passed as both the reference object and the assistant record.
            if (StringUtils.isNotEmpty(subRefObj)) {
                dySubRefObj = (DynamicObject)SerializationUtils.fromJsonString(subRefObj,
                    EntityMetadataCache.getDataEntityType("bos_objecttype").getClass());
            }
            column = new AiEventClassDataColumn(subFieldName, subAliasName, subFieldType, dySubRefObj, dySubRefObj);
            prop = createProperty(column);
            if (null != prop) {
                if (prop instanceof BasedataProp) {
                    prop.setAlias("f" + column.getFieldName() + "id");
                } else {
                    prop.setAlias("f" + column.getFieldName());
                }
                prop.setName(column.getFieldName());
                prop.setDisplayName(new LocaleString(column.getFieldAlias()));
                et.addProperty(prop);
                if (prop instanceof BasedataProp) {
                    DynamicProperty refIdProp = (DynamicProperty)(((BasedataProp)prop).getRefIdProp());
                    refIdProp.setName(prop.getName() + "_Id");
                    et.addProperty(refIdProp);
                }
            }
        }
        return et;
    }

    /**
     * Points an assistant field at bos_assistantdata_detail, using the assistant record's id and
     * number. The column must carry an assistant record; with a null one, getString throws a
     * NullPointerException.
     */
    private static void initAssistantProp(AssistantProp p, AiEventClassDataColumn col) {
        DynamicObject dynAssistant = col.getAssistant();
        String pkValue = dynAssistant.getString("id");
        String typeId = dynAssistant.getString("number");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bos_assistantdata_detail");
        p.setComplexType(entityType);
        p.setBaseEntityId("bos_assistantdata_detail");
        p.setAsstTypeId(typeId);
        p.setName(pkValue);
        PKFieldProp idProp = null;
        // The reference id type follows the detail entity's primary key: LongProp for a long key,
        // VarcharProp otherwise.
        if (entityType.getPrimaryKey() instanceof LongProp) {
            idProp = new LongProp();
        } else {
            idProp = new VarcharProp();
        }
        idProp.setDbIgnore(true);
        p.setRefIdProp(idProp);
        p.setDisplayProp(col.getFieldAlias());
        // The assistant record's id becomes the parent id; the assistant type id is set to that id
        // too.
        p.setAsstParentId(pkValue);
        p.setAsstTypeId(pkValue);

    }

    /**
     * Points a basedata field at the entity whose key is the reference object's number, so the
     * column must carry a non-null reference object.
     */
    private static void initBasedataProp(BasedataProp p, AiEventClassDataColumn col) {
        String entryId = col.getRefObj().getString("number");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entryId);
        p.setComplexType(entityType);
        p.setBaseEntityId(entryId);
        PKFieldProp idProp = null;
        // The reference id property takes the referenced entity's key type, so a long key becomes
        // LongProp and any other key becomes VarcharProp.
        if (entityType.getPrimaryKey() instanceof LongProp) {
            idProp = new LongProp();
        } else {
            idProp = new VarcharProp();
        }
        idProp.setDbIgnore(true);
        p.setRefIdProp(idProp);
        p.setDisplayProp(col.getFieldAlias());

    }

    /**
     * Links an event-typed field to another event class. The referenced class's type comes from
     * getEntityType, which can come back here for the nested class's own event fields. When that
     * type is null, the complex type stays null and the reference id falls back to VarcharProp.
     */
    private static void initEventProp(AiEventProp p, AiEventClassDataColumn col) {
        DynamicObject dyEventClass = col.getEventClass();
        String entryId = dyEventClass.getString("number");
        Object pkValue = dyEventClass.getPkValue();
        MainEntityType entityType = getEntityType(pkValue);
        p.setComplexType(entityType);
        p.setBaseEntityId(entryId);
        PKFieldProp idProp = null;
        if (entityType != null && entityType.getPrimaryKey() instanceof LongProp) {
            idProp = new LongProp();
        } else {
            idProp = new VarcharProp();
        }
        p.setRefIdProp(idProp);
        p.setDisplayProp(col.getFieldAlias());
        // The referenced event class primary key is kept on the property alongside its number,
        // which serves as base entity id.
        p.setEventClassPk(pkValue);
    }

}
