/*
 * Holds the string constant naming the C2D_MESSAGE permission.
 */
package com.mirenix.picupdialer;

public final class Manifest {
  
 public static final class permission {
  public static final String C2D_MESSAGE="com.google.android.gcm.demo.app.permission.C2D_MESSAGE";
 }
}
