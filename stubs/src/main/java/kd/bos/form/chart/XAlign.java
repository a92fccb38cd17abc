// Stand-in for the platform class kd.bos.form.chart.XAlign: horizontal alignment of a chart legend.
package kd.bos.form.chart;

public enum XAlign {
	left, center, right
}
