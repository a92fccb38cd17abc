// Stand-in for the platform class kd.bos.entity.report.CellStyle: the style of one grid cell (kept, not drawn).
package kd.bos.entity.report;

public class CellStyle {
	private String fieldKey;
	private int row;
	private String foreColor;

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public void setForeColor(String foreColor) {
		this.foreColor = foreColor;
	}
}
