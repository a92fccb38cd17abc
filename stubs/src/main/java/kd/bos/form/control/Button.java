// Stand-in for the platform class kd.bos.form.control.Button: a button; `click <key>` in the shell clicks it.
package kd.bos.form.control;

public class Button extends Control {
}
