// Stand-in for the platform class kd.bos.entity.SubEntryType: the row type of a subentry (own table: fdetailid, fentryid, fseq).
package kd.bos.entity;

public class SubEntryType extends EntryType {
	private static final long serialVersionUID = 1L;

	public SubEntryType() {
	}

	public SubEntryType(String name) {
		super(name);
	}
}
