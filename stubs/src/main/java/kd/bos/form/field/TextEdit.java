// Stand-in for the platform class kd.bos.form.field.TextEdit: the edit of a text field; it can be clicked like a button.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
