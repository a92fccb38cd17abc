// Stand-in for the platform class kd.bos.entity.plugin.PreparePropertysEventArgs: the field keys an operation's plug-ins ask to be loaded.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

	private final List<String> fieldKeys = new ArrayList<>();

	public List<String> getFieldKeys() {
		return fieldKeys;
	}
}
