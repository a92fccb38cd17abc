// Stand-in for the platform class kd.bos.list.ListColumn: a column of a list, by field key.
package kd.bos.list;

public class ListColumn implements IListColumn {
	private final String listFieldKey;
	private boolean hyperlink;

	public ListColumn(String listFieldKey, boolean hyperlink) {
		this.listFieldKey = listFieldKey;
		this.hyperlink = hyperlink;
	}

	@Override
	public String getListFieldKey() {
		return listFieldKey;
	}

	@Override
	public boolean isHyperlink() {
		return hyperlink;
	}

	@Override
	public void setHyperlink(boolean hyperlink) {
		this.hyperlink = hyperlink;
	}
}
