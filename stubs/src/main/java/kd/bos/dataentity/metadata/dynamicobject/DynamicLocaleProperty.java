// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty: a collection of per-language rows of multilingual text.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {
	private static final long serialVersionUID = 1L;
}
