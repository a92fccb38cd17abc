// Stand-in for the platform class kd.bos.form.field.OrgEdit: the edit of an organisation field.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
