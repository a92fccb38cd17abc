// Stand-in for the platform class kd.bos.dataentity.metadata.ICollectionProperty: a property holding a list of entities of its item type.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

	IDataEntityType getItemType();
}
