// Stand-in for the platform class kd.bos.entity.property.MulBasedataProp: several base data references, rows (pkid, fbasedataid) in table getAlias().
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty implements IFieldHandle {
	private static final long serialVersionUID = 1L;
	protected String baseEntityId;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	public boolean isMultiFillable() {
		return true;
	}
}
