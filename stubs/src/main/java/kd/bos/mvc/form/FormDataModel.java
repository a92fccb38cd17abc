// Stand-in for the platform class kd.bos.mvc.form.FormDataModel: the model of an open form (see AbstractFormDataModel).
package kd.bos.mvc.form;

import java.util.function.Supplier;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {

	public FormDataModel(Supplier<MainEntityType> typeProvider) {
		super(typeProvider);
	}
}
