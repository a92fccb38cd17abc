// Stand-in for the platform class kd.bos.dataentity.metadata.ISimpleProperty: a property holding one plain value in one column.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {

	boolean isPrimaryKey();
}
