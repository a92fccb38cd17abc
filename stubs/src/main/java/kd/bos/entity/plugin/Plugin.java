// Stand-in for the platform class kd.bos.entity.plugin.Plugin: the definition of one plug-in (class name, enabled, type).
package kd.bos.entity.plugin;

public class Plugin {

	private String className;
	private boolean enabled;
	private int type;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
