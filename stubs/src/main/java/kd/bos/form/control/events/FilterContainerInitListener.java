// Stand-in for the platform class kd.bos.form.control.events.FilterContainerInitListener: hears a filter panel being set up.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
	void filterContainerInit(FilterContainerInitEvent evt);
}
