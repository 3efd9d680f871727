package com.dratavia.album;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * Custom permission name, prefixed with the application id.
     */
    public static final String JPUSH_MESSAGE="com.dratavia.album.permission.JPUSH_MESSAGE";
  }
}
