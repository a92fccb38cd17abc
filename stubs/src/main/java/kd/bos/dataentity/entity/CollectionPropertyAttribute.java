// Stand-in for the platform class kd.bos.dataentity.entity.CollectionPropertyAttribute: marks a bean getter as a list property of the given item class.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface CollectionPropertyAttribute {
	String name() default "";

	Class<?> collectionItemPropertyType();
}
