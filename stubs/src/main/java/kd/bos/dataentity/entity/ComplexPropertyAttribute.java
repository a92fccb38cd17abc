// Stand-in for the platform class kd.bos.dataentity.entity.ComplexPropertyAttribute: marks a bean getter as a nested object property.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface ComplexPropertyAttribute {
	String name() default "";
}
