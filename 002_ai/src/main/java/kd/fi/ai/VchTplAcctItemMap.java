/*
 * A subclass of AbstractVchTplItemMap with no members of its own; fastjson writes its type name
 * under "_Type_", so deserialization restores this subclass.
 */
package kd.fi.ai;

import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * 科目分录的核算维度映射
 */
@JSONType(typeKey = "_Type_", typeName = "kd.fi.ai.VchTplAcctItemMap", serialzeFeatures = SerializerFeature.WriteClassName)
public class VchTplAcctItemMap extends AbstractVchTplItemMap {
	private static final long serialVersionUID = 1L;
}
