// Stand-in for the platform class kd.bos.entity.property.UnitProp: a reference to a measure unit (bd_measureunits).
package kd.bos.entity.property;

public class UnitProp extends BasedataProp {
	private static final long serialVersionUID = 1L;


	public UnitProp() {
		baseEntityId = "bd_measureunits";
	}
}
