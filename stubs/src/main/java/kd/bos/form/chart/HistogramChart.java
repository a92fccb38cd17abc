// Stand-in for the platform class kd.bos.form.chart.HistogramChart: a bar chart; binding its data prints its axes and series (nothing is drawn).
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.BindingContext;
import kd.bos.form.control.Control;
import kd.bos.mvc.SessionManager;

public class HistogramChart extends Control {
	private final List<Axis> axes = new ArrayList<>();
	private final List<BarSeries> series = new ArrayList<>();

	public void clearData() {
		axes.clear();
		series.clear();
	}

	public Axis createXAxis(String name, AxisType type) {
		Axis axis = new Axis(name, type);
		axes.add(axis);
		return axis;
	}

	public Axis createYAxis(String name, AxisType type) {
		Axis axis = new Axis(name, type);
		axes.add(axis);
		return axis;
	}

	public BarSeries createBarSeries(String name) {
		BarSeries bars = new BarSeries(name);
		series.add(bars);
		return bars;
	}

	/**
	 * The legend, margin and tooltip setters keep nothing in this stub, while the platform chart
	 * passes these settings on to the client.
	 */
	public void setMargin(Position position, String margin) {
	}

	public void setLegendPropValue(String property, Object value) {
	}

	public void setShowLegend(boolean show) {
	}

	public void setLegendAlign(XAlign x, YAlign y) {
	}

	public void setShowTooltip(boolean show) {
	}

	public void bindData(BindingContext context) {
		SessionManager.getCurrent().print("chart " + key + ": axes " + axes + ", series " + series);
	}
}
