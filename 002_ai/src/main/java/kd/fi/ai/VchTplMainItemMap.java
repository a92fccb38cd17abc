/*
 * Adds no members to AbstractVchTplItemMap; fastjson records its type name under "_Type_", so it
 * deserializes back to this subclass.
 */
package kd.fi.ai;

import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * 主辅核算维度映射
 */
@JSONType(typeKey = "_Type_", typeName = "kd.fi.ai.VchTplMainItemMap", serialzeFeatures = SerializerFeature.WriteClassName)
public class VchTplMainItemMap extends AbstractVchTplItemMap {
	private static final long serialVersionUID = 1L;
}
