// Stand-in for the platform class kd.bos.form.chart.AxisType: whether a chart axis shows categories or values.
package kd.bos.form.chart;

public enum AxisType {
	category, value
}
