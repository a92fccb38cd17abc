// Stand-in for the platform class kd.bos.metadata.form.container.ContainerAp: the designer metadata of a panel and the controls in it.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class ContainerAp extends ControlAp {
	private final List<ControlAp> items = new ArrayList<>();

	public List<ControlAp> getItems() {
		return items;
	}

	/** A container holding the runtime controls of the items. */
	@Override
	public Control buildRuntimeControl() {
		Container container = new Container();
		container.setKey(getKey());
		for (ControlAp item : items)
			container.getItems().add(item.buildRuntimeControl());
		return container;
	}

	@Override
	public Map<String, Object> createControl() {
		Map<String, Object> map = super.createControl();
		List<Map<String, Object>> controls = new ArrayList<>();
		for (ControlAp item : items)
			controls.add(item.createControl());
		map.put("items", controls);
		return map;
	}
}
