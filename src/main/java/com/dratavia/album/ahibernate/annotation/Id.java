/*
 * Runtime annotation for a field or method, with an optional column name and an autoGenerate flag
 * that is false by default.
 */
package com.dratavia.album.ahibernate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {

	/**
	 * (可选) 字段名
	 */
	String name() default "";

	/**
	 * (可选) 自动生成（默认是false）
	 */
	boolean autoGenerate() default false;
}
