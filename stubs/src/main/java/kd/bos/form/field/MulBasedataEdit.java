// Stand-in for the platform class kd.bos.form.field.MulBasedataEdit: the edit of a multi base data field; its F7 list selects several rows.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
