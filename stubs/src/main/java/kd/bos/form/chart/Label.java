// Stand-in for the platform class kd.bos.form.chart.Label: the value labels of a chart series.
package kd.bos.form.chart;

public class Label {
}
