// Stand-in for the platform class kd.bos.form.chart.YAlign: vertical alignment of a chart legend.
package kd.bos.form.chart;

public enum YAlign {
	top, middle, bottom
}
