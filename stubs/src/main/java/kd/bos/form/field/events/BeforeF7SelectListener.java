// Stand-in for the platform class kd.bos.form.field.events.BeforeF7SelectListener: hears a base data field's F7 about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
	void beforeF7Select(BeforeF7SelectEvent evt);
}
