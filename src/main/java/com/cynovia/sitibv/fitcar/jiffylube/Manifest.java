/*
 * Permission name constants, each prefixed with the app package, for code that checks or declares
 * these app-specific permissions.
 */
package com.cynovia.sitibv.fitcar.jiffylube;

public final class Manifest {

  public static final class permission {
    public static final String UA_DATA = "com.cynovia.sitibv.fitcar.jiffylube.permission.UA_DATA";
      public static final String C2D_MESSAGE = "com.cynovia.sitibv.fitcar.jiffylube.permission.C2D_MESSAGE";
    public static final String RECEIVE_ADM_MESSAGE = "com.cynovia.sitibv.fitcar.jiffylube.permission.RECEIVE_ADM_MESSAGE";
  }
}
