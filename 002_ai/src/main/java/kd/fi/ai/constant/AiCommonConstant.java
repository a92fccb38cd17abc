/*
 * Shared string constants for the AI module: an entity identifier, field names, a local cache key
 * and a separator.
 */
package kd.fi.ai.constant;

/**
 * AI项目常量类
 */
public class AiCommonConstant {

    /**启用智能凭证的单据类型实体BID*/
    public final static String ENTITY_CASID =    "d2bb1733000000ac";
    /**字段名称-业务单据类型*/
    public final static String FIELD_BILLASSIST = "billassist";
    /**字段名称-借贷方向*/
    public final static String FIELD_BIZDC = "bizdc";
    public final static String FIELD_ACCUNTNUMBER = "accountnumber";

    /**缓存在本地的key*/
    public static final String KEY_AI_RECDETAILDATA = "ai_recdetaildata_cache";
    /**
     * A two-character separator, so a split on it matches only the full pair.
     */
    public static final String KEY_AI_SPLITCHAR = "@@";

}
