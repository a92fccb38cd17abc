// Stand-in for the platform class kd.bos.form.control.events.EntryGridBindDataListener: hears an entry grid binding its rows (no caller handles it).
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
}
