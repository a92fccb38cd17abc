// Stand-in for the platform class kd.bos.ext.fi.entity.property.AccountProp: a reference to an account (bd_accountview).
package kd.bos.ext.fi.entity.property;

import kd.bos.entity.property.BasedataProp;

public class AccountProp extends BasedataProp {
	private static final long serialVersionUID = 1L;
	private boolean displayFullname;

	public AccountProp() {
		baseEntityId = "bd_accountview";
	}

	public void setDisplayFullname(boolean displayFullname) {
		this.displayFullname = displayFullname;
	}
}
