/*
 * Runtime annotation for a field or method describing a one-to-many link: the related class,
 * defaulting to void.class, and the mapping property name.
 */
package com.dratavia.album.ahibernate.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface OneToMany {
	/**
	 * (可选) 依赖类名
	 */
	Class targetEntity() default void.class;
	
	/**
	 * (可选) 依赖属性名
	 */
	String mappedBy() default "";
}
