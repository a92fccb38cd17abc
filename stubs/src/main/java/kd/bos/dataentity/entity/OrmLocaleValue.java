// Stand-in for the platform class kd.bos.dataentity.entity.OrmLocaleValue: the multilingual text held by a data entity's property.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
	private static final long serialVersionUID = 1L;
}
