// Stand-in for the platform class kd.bos.entity.property.LongProp: a long field (an entity's id unless set otherwise).
package kd.bos.entity.property;

public class LongProp extends PKFieldProp {
	private static final long serialVersionUID = 1L;

	public LongProp() {
		propertyType = Long.class;
	}

	public LongProp(boolean refId) {
		super(refId);
		propertyType = Long.class;
	}
}
