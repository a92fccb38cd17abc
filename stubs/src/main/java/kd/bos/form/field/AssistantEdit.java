// Stand-in for the platform class kd.bos.form.field.AssistantEdit: the edit of an assistant data field.
package kd.bos.form.field;

public class AssistantEdit extends BasedataEdit {
}
