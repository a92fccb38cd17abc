/*
 * Holds string constants whose values are identical to their own identifiers, so code can refer to
 * field, entry and entity keys such as event-class field names and entry field names without
 * repeating string literals.
 */
package kd.fi.ai.constant;

public class AiEventConstant {

    public static final String sonflex ="sonflex";
    public static final String blankflex ="blankflex";
    public static final String fieldentryentity ="fieldentryentity";
    public static final String entryentity ="entryentity";
    public static final String preevent = "preevent";

    public static final String fieldname = "fieldname";

    public static final String fieldalias = "fieldalias";

    public static final String fieldtype ="fieldtype";

    public static final String refobj ="refobj";

    public static final String eventclass ="eventclass";
    public static final String entryfieldname ="entryfieldname";

    public static final String entryfieldalias = "entryfieldalias";

    public static final String entryfieldtype ="entryfieldtype";

    public static final String entryrefobj ="entryrefobj";

    public static final String subentrydata ="subentrydata";

    public static final String entryassistant ="entryassistant";

    public static final String entry ="entry";

    public static final String basedata ="basedata";

    public static final String event ="event";

    public static final String assistant ="assistant";
    /**
     * Same value as the literal "ai_eventclass" that AIEventConditionEdit uses to load the
     * metadata for deserializing an event class.
     */
    public static final String ai_eventclass ="ai_eventclass";

}
