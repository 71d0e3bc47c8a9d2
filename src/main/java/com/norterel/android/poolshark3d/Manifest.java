package com.norterel.android.poolshark3d;

/**
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.norterel.android.poolshark3d.permission.C2D_MESSAGE";
  }
}
