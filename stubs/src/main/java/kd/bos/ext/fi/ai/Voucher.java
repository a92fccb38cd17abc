// Stand-in for the platform class kd.bos.ext.fi.ai.Voucher: a voucher written back to its source bill: id, number and the bill operation it was built for.
package kd.bos.ext.fi.ai;

import java.io.Serializable;

public class Voucher implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String voucherNo;
	private String reoper;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getVoucherNo() {
		return voucherNo;
	}

	public void setVoucherNo(String voucherNo) {
		this.voucherNo = voucherNo;
	}

	public String getReoper() {
		return reoper;
	}

	public void setReoper(String reoper) {
		this.reoper = reoper;
	}
}
