// Stand-in for the platform class kd.bos.ext.fi.metadata.field.AccountField: the designer metadata of an account field, a base data field on bd_accountview that can show the account's full name.
package kd.bos.ext.fi.metadata.field;

import kd.bos.ext.fi.metadata.edit.AccountEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;

public class AccountField extends BasedataField {

	private boolean displayFullname;

	public AccountField() {
		setBaseEntityId("bd_accountview");
	}

	public boolean isDisplayFullname() {
		return displayFullname;
	}

	public void setDisplayFullname(boolean displayFullname) {
		this.displayFullname = displayFullname;
	}

	@Override
	public String getType() {
		return "account";
	}

	@Override
	public FieldEdit createEdit() {
		return new AccountEdit();
	}
}
