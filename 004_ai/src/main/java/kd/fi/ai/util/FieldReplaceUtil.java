package kd.fi.ai.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.fi.ai.VchTplExpression;

/**
 * Applies a voucher template written for one bill (such as the parent bill of a bill type) to
 * another bill: fields the two bills have in common, stored in the same column, are renamed
 * from the template bill's names to the source bill's names.
 */
public class FieldReplaceUtil {

    /**
     * Template bill field name to source bill field name, for the common fields whose names
     * differ; empty for the same bill or when either bill is not given.
     */
    public static Map<String, String> getCommonAndSourceFieldcol(String templateEntity, String sourceEntity) {
        Map<String, String> fieldcol = new HashMap<>();
        if (StringUtils.isBlank(templateEntity) || StringUtils.isBlank(sourceEntity) || templateEntity.equals(sourceEntity)) {
            return fieldcol;
        }
        Map<String, String> templateFields = new HashMap<>();
        collectFields(EntityMetadataCache.getDataEntityType(templateEntity), templateFields);
        Map<String, String> sourceFields = new HashMap<>();
        collectFields(EntityMetadataCache.getDataEntityType(sourceEntity), sourceFields);
        // Fields are matched by "table.column": billno in one bill and number in the other, both
        // stored in the same column, give billno to number.
        for (Map.Entry<String, String> field : templateFields.entrySet()) {
            String sourceField = sourceFields.get(field.getKey());
            // Common fields with the same name need no renaming and are left out.
            if (sourceField != null && !sourceField.equals(field.getValue())) {
                fieldcol.put(field.getValue(), sourceField);
            }
        }
        return fieldcol;
    }

    /**
     * The formula with every use of the field oldValue, alone or as the start of a path such as
     * "org.number", renamed to newValue.
     */
    public static String getReplacedFarmula(String formula, String oldValue, String newValue) {
        if (formula == null) {
            return null;
        }
        // No match after a word character or a dot, nor before a word character: renaming org in
        // "org.number+suborg" changes only the first org, and "a.org" stays.
        Pattern field = Pattern.compile("(?<![\\w.])" + Pattern.quote(oldValue) + "(?!\\w)");
        // quoteReplacement keeps a '$' or '\' in the new name literal.
        return field.matcher(formula).replaceAll(Matcher.quoteReplacement(newValue));
    }

    /**
     * Renames the fields in the expression and in the filter rows of the condition; the condition
     * is changed in place and returned.
     */
    public static VchTplExpression replaceFilterSet(VchTplExpression filterSet, Map<String, String> fieldcol) {
        if (filterSet == null || fieldcol == null || fieldcol.isEmpty()) {
            return filterSet;
        }
        String expression = filterSet.getExpression();
        if (StringUtils.isNotBlank(expression)) {
            filterSet.setExpression(replaceFields(expression, fieldcol));
        }
        FilterCondition condition = filterSet.getFilterCondition();
        if (condition != null && condition.getFilterRow() != null) {
            for (SimpleFilterRow row : condition.getFilterRow()) {
                row.setFieldName(replaceFields(row.getFieldName(), fieldcol));
            }
        }
        return filterSet;
    }

    /**
     * Renames run one after another, so a new name that equals another old name may be renamed
     * again, depending on map order.
     */
    private static String replaceFields(String text, Map<String, String> fieldcol) {
        for (Map.Entry<String, String> field : fieldcol.entrySet()) {
            text = getReplacedFarmula(text, field.getKey(), field.getValue());
        }
        return text;
    }

    /**
     * Table and column of each stored field, to the field name; entries are searched too.
     */
    private static void collectFields(IDataEntityType type, Map<String, String> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            // Entry collections are walked for their own fields, under their own table alias.
            if (property instanceof DynamicCollectionProperty) {
                collectFields(((DynamicCollectionProperty) property).getItemType(), fields);
            } else if (StringUtils.isNotBlank(property.getAlias()) && !property.isDbIgnore()) {
                // The first field met for a column is kept; a later field on the same column does
                // not replace it.
                fields.putIfAbsent(type.getAlias() + "." + property.getAlias(), property.getName());
            }
        }
    }
}
