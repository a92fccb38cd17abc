// Stand-in for the platform class kd.bos.metadata.entity.businessfield.AssistantField: the designer metadata of an assistant data field (a detail of one assistant type).
package kd.bos.metadata.entity.businessfield;

import kd.bos.form.field.AssistantEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.EntityMetadata;

public class AssistantField extends BasedataField {

	public void setAsstTypeId(String asstTypeId) {
	}

	public void setAsstParentId(String asstParentId) {
	}

	public void setEntityMetadata(EntityMetadata entityMetadata) {
	}

	@Override
	public String getType() {
		return "assistant";
	}

	@Override
	public FieldEdit createEdit() {
		return new AssistantEdit();
	}
}
