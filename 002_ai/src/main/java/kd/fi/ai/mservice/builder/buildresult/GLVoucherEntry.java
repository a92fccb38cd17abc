package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;
import java.sql.Types;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * One line of a general-ledger voucher as the build merges it from business voucher lines: the
 * saved columns, the organisation and period it is kept under, and whether its account is a cash
 * account.
 */
@DataEntityTypeAttribute(tableName = "T_GL_VoucherEntry", dbRouteKey = "gl")
public class GLVoucherEntry extends AbstractVoucherEntry {

	private static final long serialVersionUID = 1L;

	/**
	 * The org and period are kept on each line too, in the FOrgId and FPeriodId columns of the
	 * entry table.
	 */
	private long forgid;
	private long fperiodid;
	private String sourceBillNo;

	/**
	 * This is overridden only for the column name: FSuppCfItemId here, FSupCfItemId in the
	 * business entry table.
	 */
	@Override
	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FSuppCfItemId")
	public long getSupcfitemID() {
		return super.getSupcfitemID();
	}

	/**
	 * The column is FSuppCfAmount here and FSupfAmount for business entries.
	 */
	@Override
	@SimplePropertyAttribute(dbType = Types.DECIMAL, alias = "FSuppCfAmount")
	public BigDecimal getSupcfamount() {
		return super.getSupcfamount();
	}

	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FOrgId")
	public long getForgid() {
		return forgid;
	}

	public void setForgid(long forgid) {
		this.forgid = forgid;
	}

	@SimplePropertyAttribute(dbType = Types.BIGINT, alias = "FPeriodId")
	public long getFperiodid() {
		return fperiodid;
	}

	public void setFperiodid(long fperiodid) {
		this.fperiodid = fperiodid;
	}

	public String getSourceBillNo() {
		return sourceBillNo;
	}

	public void setSourceBillNo(String sourceBillNo) {
		this.sourceBillNo = sourceBillNo;
	}
}
