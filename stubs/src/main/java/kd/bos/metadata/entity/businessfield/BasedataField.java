// Stand-in for the platform class kd.bos.metadata.entity.businessfield.BasedataField: the designer metadata of a base data field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {
	private String baseEntityId;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	/**
	 * This stub ignores the display property, while the platform field keeps it in its metadata.
	 */
	public void setDisplayProp(String displayProp) {
	}

	public void setViewDetail(boolean viewDetail) {
	}

	@Override
	public String getType() {
		return "basedata";
	}

	@Override
	public FieldEdit createEdit() {
		return new BasedataEdit();
	}
}
