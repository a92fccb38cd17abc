// Stand-in for the platform class kd.bos.entity.datamodel.IDataModelChangeListener: hears a form model's value and row changes.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelChangeListener {
	default void beforePropertyChanged(PropertyChangedArgs e) {
	}

	default void propertyChanged(PropertyChangedArgs e) {
	}

	default void afterAddRow(AfterAddRowEventArgs e) {
	}

	default void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
	}
}
