// Stand-in for the platform class kd.bos.entity.datamodel.IDataModel: the data of an open form: header values, entry rows, current rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * Declares only the members the stub model implements, while the platform interface has many more,
 * such as insertEntryRow.
 */
public interface IDataModel {
	MainEntityType getDataEntityType();

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	IDataEntityProperty getProperty(String name);

	Object getValue(String name);

	Object getValue(String name, int rowIndex);

	Object getValue(String name, int rowIndex, int parentRowIndex);

	void setValue(String name, Object value);

	void setValue(String name, Object value, int rowIndex);

	void setValue(String name, Object value, int rowIndex, int parentRowIndex);

	Object createNewData();

	Object createNewData(DynamicObject dataEntity);

	int createNewEntryRow(String entryName);

	int createNewEntryRow(String entryName, DynamicObject row);

	int[] batchCreateNewEntryRow(String entryName, int count);

	int[] batchCreateNewEntryRow(String entryName, TableValueSetter setter);

	void deleteEntryRow(String entryName, int rowIndex);

	void deleteEntryRows(String entryName, int[] rowIndexs);

	void deleteEntryData(String entryName);

	DynamicObjectCollection getEntryEntity(String entryName);

	int getEntryRowCount(String entryName);

	DynamicObject getEntryRowEntity(String entryName, int rowIndex);

	int getEntryCurrentRowIndex(String entryName);

	void setEntryCurrentRowIndex(String entryName, int rowIndex);

	void beginInit();

	void endInit();

	void updateCache();

	boolean getDataChanged();

	void setDataChanged(boolean changed);
}
