// Stand-in for the platform class kd.bos.coderule.api.CodeRuleInfo: an enabled code rule of an entity with its parts in order.
package kd.bos.coderule.api;

import java.util.ArrayList;
import java.util.List;

public class CodeRuleInfo {

	private long id;
	private final List<CodeRuleEntryInfo> ruleEntry = new ArrayList<>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public List<CodeRuleEntryInfo> getRuleEntry() {
		return ruleEntry;
	}
}
