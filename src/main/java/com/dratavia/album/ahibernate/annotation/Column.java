/*
 * Runtime field annotation holding an optional column name and length, which default to an empty
 * name and zero.
 */
package com.dratavia.album.ahibernate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	/**
	 * (可选) 字段名
	 */
	String name() default "";

	/**
	 * (可选) 字段长度
	 */
	int length() default 0;
}
