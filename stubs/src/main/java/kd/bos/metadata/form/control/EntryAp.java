// Stand-in for the platform class kd.bos.metadata.form.control.EntryAp: the designer metadata of an entry grid and its columns.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.container.ContainerAp;

public class EntryAp extends ContainerAp {

	public void setShowSeq(boolean showSeq) {
	}

	@Override
	public Map<String, Object> createControl() {
		Map<String, Object> map = super.createControl();
		map.put("columns", map.remove("items"));
		return map;
	}
}
