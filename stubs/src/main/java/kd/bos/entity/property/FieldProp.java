// Stand-in for the platform class kd.bos.entity.property.FieldProp: a simple field of an entity: a value in column getAlias().
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
	private static final long serialVersionUID = 1L;
	protected boolean multiFillable = true;
	protected boolean mustInput;

	public boolean isMultiFillable() {
		return multiFillable;
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}
}
