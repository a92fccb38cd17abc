// Stand-in for the platform class kd.bos.dataentity.serialization.DynamicObjectSerializationBinder: tells DcJsonSerializer the types to read and which properties to write.
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

public class DynamicObjectSerializationBinder {

	private IDataEntityType rootType;
	private boolean onlyDbProperty = true;

	public DynamicObjectSerializationBinder() {
	}

	public DynamicObjectSerializationBinder(IDataEntityType rootType) {
		this.rootType = rootType;
	}

	public boolean isOnlyDbProperty() {
		return onlyDbProperty;
	}

	public void setOnlyDbProperty(boolean onlyDbProperty) {
		this.onlyDbProperty = onlyDbProperty;
	}

	/** The type of a JSON object written with the given "_Type_" (a class name for beans); the root type when none is named. */
	public IDataEntityType bindToType(String typeName) {
		if (typeName == null || (rootType != null && typeName.equals(rootType.getName())))
			return rootType;
		try {
			return OrmUtils.getDataEntityType(Class.forName(typeName, true, Thread.currentThread().getContextClassLoader()));
		} catch (ClassNotFoundException e) {
			if (rootType != null)
				return rootType;
			throw new IllegalArgumentException("unknown type in JSON: " + typeName, e);
		}
	}

	/** The name written as "_Type_" for an entity of the type. */
	public String bindToName(IDataEntityType type) {
		return type instanceof kd.bos.dataentity.metadata.clr.DataEntityType
				? ((kd.bos.dataentity.metadata.clr.DataEntityType) type).getBeanClass().getName() : type.getName();
	}
}
