package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * An assistant-dimension mapping (ai_asstdimmaptype) as the voucher build uses it: its mapped fields,
 * rows and the type of the assistant value it gives.
 */
public class AsstDimMapType {

	/**
	 * Public and starting empty; these are filled directly by whoever builds the mapping.
	 */
	public List<AccountMapTypeFieldMapEntry> fieldMapEntrys = new ArrayList<>();
	public List<AsstDimMapTypeEntry> entrys = new ArrayList<>();
	private long id;
	/**
	 * Null until set, so code reading the assistant type must check for it.
	 */
	private AsstactType asstactType;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public AsstactType getAsstactType() {
		return asstactType;
	}

	public void setAsstactType(AsstactType asstactType) {
		this.asstactType = asstactType;
	}
}
