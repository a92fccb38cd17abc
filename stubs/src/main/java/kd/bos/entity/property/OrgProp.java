// Stand-in for the platform class kd.bos.entity.property.OrgProp: a reference to an organisation (bos_org).
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
	private static final long serialVersionUID = 1L;


	public OrgProp() {
		baseEntityId = "bos_org";
	}
}
