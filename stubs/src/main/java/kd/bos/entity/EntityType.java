// Stand-in for the platform class kd.bos.entity.EntityType: an entity (main or entry) of the metadata: a DynamicObjectType with its table.
package kd.bos.entity;

import java.io.ObjectStreamException;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
	private static final long serialVersionUID = 1L;
	/** The metadata id this type was read from (entries: "<id>/<entry>"); null for a type built in code. */
	protected String metadataKey;
	protected String extendName;

	public EntityType() {
	}

	public EntityType(String name) {
		super(name);
	}

	/** The entity this one extends (its own name when it extends none). */
	public String getExtendName() {
		return extendName != null ? extendName : name;
	}

	public void setExtendName(String extendName) {
		this.extendName = extendName;
	}

	@Override
	public EntityType getParent() {
		return (EntityType) parent;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		EntityType copy = (EntityType) super.clone();
		copy.metadataKey = null;
		return copy;
	}

	/** A type read from metadata is written as its key and read back as the cached type. */
	protected Object writeReplace() throws ObjectStreamException {
		return metadataKey == null ? this : new EntityMetadataCache.TypeRef(metadataKey);
	}
}
