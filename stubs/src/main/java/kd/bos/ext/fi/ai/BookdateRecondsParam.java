// Stand-in for the platform class kd.bos.ext.fi.ai.BookdateRecondsParam: the bills whose booking date moved (or moved back), with their records.
package kd.bos.ext.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookdateRecondsParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private VoucherOperation operation;
	private List<Long> list = new ArrayList<>();
	private Map<Long, BookdateReconds> map = new HashMap<>();

	public VoucherOperation getOperation() {
		return operation;
	}

	public void setOperation(VoucherOperation operation) {
		this.operation = operation;
	}

	public List<Long> getList() {
		return list;
	}

	public void setList(List<Long> list) {
		this.list = list;
	}

	public Map<Long, BookdateReconds> getMap() {
		return map;
	}

	public void setMap(Map<Long, BookdateReconds> map) {
		this.map = map;
	}
}
