// Stand-in for the platform class kd.bos.form.control.events.ClickListener: hears clicks on buttons and fields.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
	default void beforeClick(BeforeClickEvent evt) {
	}

	default void click(EventObject evt) {
	}
}
