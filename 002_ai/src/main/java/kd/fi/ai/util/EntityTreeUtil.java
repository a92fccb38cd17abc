package kd.fi.ai.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.fi.ai.ExpressionType;

/**
 * Builds the tree of an entity's fields that expression editors offer: the entity at the root, its
 * header fields, its entries with their fields when asked, and under each base data field the
 * fields of the base data ("material.number"). A node's id is what goes into the expression: the
 * field key, in braces for dynamic text; the id fields that hold a base data field's value are not
 * shown apart from it. Multi-value and flex fields cannot be used in an
 * expression; they are reported as non-fields instead.
 */
public class EntityTreeUtil {

	public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
		EntityFieldTreeResult result = new EntityFieldTreeResult();
		// The option must hold a DynamicObjectType; any other entity type fails this cast.
		DynamicObjectType entityType = (DynamicObjectType) option.getEntityType();
		// Blank parent id marks the root for buildBillTree; its id, the entity name, is what the
		// top-level fields name as parent.
		TreeNode root = new TreeNode("", entityType.getName(), caption(entityType.getDisplayName(), entityType.getName()));
		root.setIsOpened(true);
		result.getNodes().add(root);
		addFields(result, option, entityType, root.getId(), "");
		return result;
	}

	/** Puts the nodes under their parents; the node without a parent is the root returned. */
	public static TreeNode buildBillTree(List<TreeNode> nodes) {
		Map<String, TreeNode> byId = new HashMap<>();
		// When ids repeat, the first node keeps the id and later children attach to it.
		for (TreeNode node : nodes)
			byId.putIfAbsent(node.getId(), node);
		TreeNode root = null;
		for (TreeNode node : nodes) {
			// A node with a blank or unknown parent id, or naming itself, becomes the root if none
			// is set yet; later ones are left out of the tree.
			TreeNode parent = StringUtils.isBlank(node.getParentid()) ? null : byId.get(node.getParentid());
			if (parent != null && parent != node)
				parent.addChild(node);
			else if (root == null)
				root = node;
		}
		// An empty list gives an empty node, never null.
		return root == null ? new TreeNode() : root;
	}

	private static void addFields(EntityFieldTreeResult result, EntityFieldTreeOption option, DynamicObjectType type,
			String parentId, String parentCaption) {
		// Collected in a first pass so these id properties are skipped whether they come before or
		// after their base data field.
		Set<String> refIds = new HashSet<>();
		for (IDataEntityProperty prop : type.getProperties())
			if (prop instanceof BasedataProp && ((BasedataProp) prop).getRefIdProp() != null)
				refIds.add(((BasedataProp) prop).getRefIdProp().getName());
		for (IDataEntityProperty prop : type.getProperties()) {
			String name = prop.getName();
			if (refIds.contains(name))
				continue;
			// Entry fields carry the entry caption as prefix, e.g. "Entries.Amount".
			String caption = parentCaption + caption(prop.getDisplayName(), name);
			if (prop instanceof EntryProp) {
				// Without readEntryEntity an entry is skipped along with all its fields.
				if (!option.isReadEntryEntity())
					continue;
				TreeNode entryNode = new TreeNode(parentId, name, caption);
				result.getNodes().add(entryNode);
				// Entry fields hang under the plain entry name, which is never wrapped in braces.
				addFields(result, option, ((EntryProp) prop).getItemType(), name, caption + ".");
			} else if (prop instanceof MulBasedataProp || prop instanceof FlexProp) {
				// Reported whatever the field class filter, and ahead of the alias check.
				result.getNonFields().add(name);
			} else if (isPrimaryKey(type, prop)) {
				// Checked before the alias test, so the primary key can be offered even when its
				// alias is blank.
				if (option.isIncludeID() && accepts(option, prop))
					result.getNodes().add(new TreeNode(parentId, nodeId(option, name), caption));
			} else if (StringUtils.isBlank(prop.getAlias())) {
				// Fields with a blank alias are left out, and are not reported as non-fields
				// either.
				continue;
			} else if (prop instanceof BasedataProp) {
				// Added even when not of the filtered class, as long as one of its sub-fields is.
				addBasedataField(result, option, (BasedataProp) prop, parentId, caption);
			} else if (accepts(option, prop)) {
				result.getNodes().add(new TreeNode(parentId, nodeId(option, name), caption));
			}
		}
	}

	/** A base data field with the fields of its base data under it. */
	private static void addBasedataField(EntityFieldTreeResult result, EntityFieldTreeOption option, BasedataProp prop,
			String parentId, String caption) {
		String id = nodeId(option, prop.getName());
		TreeNode node = new TreeNode(parentId, id, caption);
		// Position held so the base data node can be put ahead of its sub-fields once it is known
		// to be kept.
		int before = result.getNodes().size();
		DynamicObjectType refType = prop.getComplexType();
		if (refType != null) {
			for (IDataEntityProperty sub : refType.getProperties()) {
				boolean pk = isPrimaryKey(refType, sub);
				// A sub-field must be simple, pass the class filter, and have an alias unless it
				// is the primary key, which needs includeID.
				if (!(sub instanceof ISimpleProperty) || pk && !option.isIncludeID()
						|| !pk && StringUtils.isBlank(sub.getAlias()) || !accepts(option, sub))
					continue;
				// E.g. "material.number", or "{material.number}" for dynamic text.
				String subName = prop.getName() + "." + sub.getName();
				result.getNodes().add(new TreeNode(id, nodeId(option, subName), caption + "." + caption(sub.getDisplayName(), sub.getName())));
			}
		}
		// Kept when a sub-field was added or the field itself passes the filter; inserted at the
		// saved position, before its children.
		if (result.getNodes().size() > before || accepts(option, prop))
			result.getNodes().add(before, node);
	}

	private static boolean isPrimaryKey(DynamicObjectType type, IDataEntityProperty prop) {
		ISimpleProperty pk = type.getPrimaryKey();
		// A type without a primary key has no field counted as one.
		return pk != null && pk.getName().equals(prop.getName());
	}

	private static boolean accepts(EntityFieldTreeOption option, IDataEntityProperty prop) {
		return option.getFieldType() == null || option.getFieldType().isInstance(prop);
	}

	private static String nodeId(EntityFieldTreeOption option, String field) {
		// E.g. "bizdate" becomes "{bizdate}"; every other expression type uses the bare key.
		return option.getExprType() == ExpressionType.DynamicText ? "{" + field + "}" : field;
	}

	private static String caption(LocaleString displayName, String name) {
		String text = displayName == null ? null : displayName.toString();
		// Falls back to the property name when the display name is null or blank.
		return StringUtils.isBlank(text) ? name : text;
	}
}
