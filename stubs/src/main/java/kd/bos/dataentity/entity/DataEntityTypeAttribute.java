// Stand-in for the platform class kd.bos.dataentity.entity.DataEntityTypeAttribute: the table and database route of a bean class.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataEntityTypeAttribute {
	String name() default "";

	String tableName() default "";

	String dbRouteKey() default "";
}
