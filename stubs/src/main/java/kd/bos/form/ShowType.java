// Stand-in for the platform class kd.bos.form.ShowType: how a form is shown (all open in the one shell host).
package kd.bos.form;

public enum ShowType {
	Modal, MainNewTabPage, NewTabPage, InContainer
}
