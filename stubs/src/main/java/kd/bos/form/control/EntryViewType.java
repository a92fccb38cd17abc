// Stand-in for the platform class kd.bos.form.control.EntryViewType: how an entry grid lays out its rows.
package kd.bos.form.control;

public enum EntryViewType {
	Grid, TiledView
}
