// Stand-in for the platform class kd.bos.entity.property.PKFieldProp: a field that can be an entity's primary key (it is one unless set otherwise).
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {
	private static final long serialVersionUID = 1L;
	public PKFieldProp() {
		primaryKey = true;
	}

	/** A property holding the id of a base data field (not a key). */
	public PKFieldProp(boolean refId) {
		this();
	}
}
