// Stand-in for the platform class kd.bos.dataentity.entity.SimplePropertyAttribute: marks a bean getter as a simple (column) property.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface SimplePropertyAttribute {
	String name() default "";

	String alias() default "";

	int dbType() default java.sql.Types.OTHER;

	boolean isPrimaryKey() default false;
}
