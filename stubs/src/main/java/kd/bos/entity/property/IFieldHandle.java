// Stand-in for the platform class kd.bos.entity.property.IFieldHandle: a property that is a field of a form (can be filled on many rows at once).
package kd.bos.entity.property;

public interface IFieldHandle {

	boolean isMultiFillable();
}
