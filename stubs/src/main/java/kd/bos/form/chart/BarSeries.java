// Stand-in for the platform class kd.bos.form.chart.BarSeries: a bar series of a chart: its name and values (the drawing properties are not kept).
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.List;

public class BarSeries {
	private final String name;
	private Number[] data = new Number[0];

	public BarSeries(String name) {
		this.name = name;
	}

	public void setData(Number[] data) {
		this.data = data;
	}

	public void setBarWidth(String width) {
	}

	public void setAnimationDuration(int duration) {
	}

	public void setPropValue(String property, Object value) {
	}

	public void addFuncPath(List<Object> path) {
	}

	public void setLabel(Label label) {
	}

	@Override
	public String toString() {
		return name + " " + Arrays.toString(data);
	}
}
