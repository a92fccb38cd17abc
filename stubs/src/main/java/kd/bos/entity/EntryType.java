// Stand-in for the platform class kd.bos.entity.EntryType: the row type of an entry (own table: fentryid, fid, fseq).
package kd.bos.entity;

public class EntryType extends EntityType {
	private static final long serialVersionUID = 1L;

	public EntryType() {
	}

	public EntryType(String name) {
		super(name);
	}
}
