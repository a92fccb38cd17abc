// Stand-in for the platform class kd.bos.form.ConfirmTypes: the kind of a confirmation.
package kd.bos.form;

public enum ConfirmTypes {
	Default, Delete
}
