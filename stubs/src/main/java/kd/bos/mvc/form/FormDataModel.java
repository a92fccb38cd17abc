// Stand-in for the platform class kd.bos.mvc.form.FormDataModel: the model of an open form (see AbstractFormDataModel); new data a plug-in makes fires the form's afterCreateNewData.
package kd.bos.mvc.form;

import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {

	private final Runnable afterCreateNewData;

	public FormDataModel(Supplier<MainEntityType> typeProvider) {
		this(typeProvider, null);
	}

	public FormDataModel(Supplier<MainEntityType> typeProvider, Runnable afterCreateNewData) {
		super(typeProvider);
		this.afterCreateNewData = afterCreateNewData;
	}

	@Override
	public Object createNewData(DynamicObject dataEntity) {
		Object data = super.createNewData(dataEntity);
		if (afterCreateNewData != null)
			afterCreateNewData.run();
		return data;
	}
}
