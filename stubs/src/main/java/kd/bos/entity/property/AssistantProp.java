// Stand-in for the platform class kd.bos.entity.property.AssistantProp: a reference to an assistant data item (bos_assistantdata_detail) of one assistant type.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
	private static final long serialVersionUID = 1L;
	protected String asstTypeId;
	protected String asstParentId;

	public AssistantProp() {
		baseEntityId = "bos_assistantdata_detail";
	}

	public void setAsstTypeId(String asstTypeId) {
		this.asstTypeId = asstTypeId;
	}

	public void setAsstParentId(String asstParentId) {
		this.asstParentId = asstParentId;
	}
}
