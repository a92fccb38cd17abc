// Stand-in for the platform class kd.bos.entity.LinkEntryType: the row type of an entry recording links to source bills.
package kd.bos.entity;

public class LinkEntryType extends EntryType {
	private static final long serialVersionUID = 1L;
}
