/*
 * Wraps the entity field tree helpers. buildTree copies its arguments into an
 * EntityFieldTreeOption, collects the matching field nodes and assembles them into a bill tree.
 * getMainType picks the entity type either from an event class or from platform metadata.
 */
package kd.fi.ai.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ai.ExpressionType;

public class BuildTree {

    /**
     * Each argument becomes one option setting: readChildEntity controls entry fields, type sets
     * the expression type, cls sets the field type and IncludeID covers id fields.
     */
    public static TreeNode buildTree(MainEntityType srcMainET, String key, ExpressionType type, boolean readChildEntity,
        Class<?> cls, boolean IncludeID) {

        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(srcMainET);
        option.setReadEntryEntity(readChildEntity);
        option.setExprType(type);
        option.setFieldType(cls);
        option.setIncludeID(IncludeID);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        return EntityTreeUtil.buildBillTree(result.getNodes());

    }

    /**
     * With a non-blank isEvent, id must be a numeric event class id: Long.parseLong throws
     * NumberFormatException otherwise, and the result is null when no event class matches.
     * Otherwise id is taken as an entity key.
     */
    public static MainEntityType getMainType(String isEvent, String id) {
        MainEntityType srcMainET = new MainEntityType();

        if (StringUtils.isNotBlank(isEvent)) {
            srcMainET = AiEventMetaUtil.getEntityType(Long.parseLong(id));
        } else {
            srcMainET = MetadataServiceHelper.getDataEntityType(id);
        }
        return srcMainET;

    }
}
