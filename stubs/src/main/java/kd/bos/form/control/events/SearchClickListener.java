// Stand-in for the platform class kd.bos.form.control.events.SearchClickListener: hears the search button of a filter panel.
package kd.bos.form.control.events;

public interface SearchClickListener {
	void search(SearchClickEvent evt);
}
