/*
 * Runtime annotation on a type that supplies an optional table name, empty by default.
 */
package com.dratavia.album.ahibernate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
	/**
	 * (可选) 表名称
	 */

	String name() default "";

}
