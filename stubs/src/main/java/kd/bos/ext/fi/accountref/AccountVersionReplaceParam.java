// Stand-in for the platform class kd.bos.ext.fi.accountref.AccountVersionReplaceParam: asks which version of an account (by masterid) an organisation's book uses in a period, with the account and assistant group given.
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;

public class AccountVersionReplaceParam {

	private final long orgId;
	private final long masterId;
	private final long accountTableId;
	private final DynamicObject period;
	private final long bookTypeId;
	private final DynamicObject account;
	private long assgrpId;

	/** A zero account table means the one of the organisation's book of the type. */
	public AccountVersionReplaceParam(long orgId, long masterId, long accountTableId, long currencyId, String accountNumber,
			DynamicObject period, long bookTypeId, DynamicObject account, long assgrpId) {
		this.orgId = orgId;
		this.masterId = masterId;
		this.accountTableId = accountTableId;
		this.period = period;
		this.bookTypeId = bookTypeId;
		this.account = account;
		this.assgrpId = assgrpId;
	}

	public long getOrgId() {
		return orgId;
	}

	public long getMasterId() {
		return masterId;
	}

	public long getAccountTableId() {
		return accountTableId;
	}

	public DynamicObject getPeriod() {
		return period;
	}

	public long getBookTypeId() {
		return bookTypeId;
	}

	public DynamicObject getAccount() {
		return account;
	}

	public long getAssgrpId() {
		return assgrpId;
	}
}
