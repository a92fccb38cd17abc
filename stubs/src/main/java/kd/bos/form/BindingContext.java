// Stand-in for the platform class kd.bos.form.BindingContext: what a control binds its data to (the form's data entity).
package kd.bos.form;

public class BindingContext {
	private final Object dataEntity;

	public BindingContext(Object dataEntity) {
		this.dataEntity = dataEntity;
	}

	public Object getDataEntity() {
		return dataEntity;
	}
}
