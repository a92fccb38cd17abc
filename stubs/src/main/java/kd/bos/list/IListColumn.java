// Stand-in for the platform class kd.bos.list.IListColumn: a column of a list.
package kd.bos.list;

public interface IListColumn {
	String getListFieldKey();

	boolean isHyperlink();

	void setHyperlink(boolean hyperlink);
}
