// Stand-in for the platform class kd.bos.form.field.events.BeforeFilterF7SelectListener: hears an F7 of a filter panel about to open.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
	void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
