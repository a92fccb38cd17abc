/*
 * DSField variant that carries an account table id and name along with the inherited field key.
 * Its entity id is always bd_accountview.
 */
package kd.fi.ai.formplugin;

public class AcctTableField extends DSField {
	
	private Long acctTableId;
	private String acctTableName;
	
	public AcctTableField() {}
	
	/**
	 * Sets fieldKey, which is inherited from DSField, together with the two account table values.
	 */
	public AcctTableField(Long acctTableId, String acctTableName, String fieldKey){
		this.acctTableId = acctTableId;
		this.acctTableName = acctTableName;
		this.fieldKey = fieldKey;
	}
		
	@Override
	public String getEntityId() {
		return "bd_accountview";
	}

	public Long getAcctTableId() {
		return acctTableId;
	}

	public void setAcctTableId(Long acctTableId) {
		this.acctTableId = acctTableId;
	}

	public String getAcctTableName() {
		return acctTableName;
	}

	public void setAcctTableName(String acctTableName) {
		this.acctTableName = acctTableName;
	}
	
}
