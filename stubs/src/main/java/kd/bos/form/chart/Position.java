// Stand-in for the platform class kd.bos.form.chart.Position: where a chart part sits.
package kd.bos.form.chart;

public enum Position {
	left, top, right, bottom, insideTopLeft
}
