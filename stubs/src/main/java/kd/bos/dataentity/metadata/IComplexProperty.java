// Stand-in for the platform class kd.bos.dataentity.metadata.IComplexProperty: a property holding one nested or referenced entity.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {

	IDataEntityType getComplexType();
}
