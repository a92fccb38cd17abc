// Stand-in for the platform class kd.bos.form.chart.Axis: an axis of a chart: its name and categories (the drawing properties are not kept).
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class Axis {
	private final String name;
	private final AxisType type;
	private List<String> categorys = new ArrayList<>();

	public Axis(String name, AxisType type) {
		this.name = name;
		this.type = type;
	}

	public void setCategorys(List<String> categorys) {
		this.categorys = categorys;
	}

	public void setPosition(Position position) {
	}

	public void setPropValue(String property, Object value) {
	}

	@Override
	public String toString() {
		return name + (type == AxisType.category ? " " + categorys : "");
	}
}
