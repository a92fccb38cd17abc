// Stand-in for the platform class kd.bos.form.control.EntryFieldContainer: a panel of fields inside an entry grid row.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class EntryFieldContainer extends Container {
}
