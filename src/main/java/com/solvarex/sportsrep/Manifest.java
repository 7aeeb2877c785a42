/*
 * Defines one custom permission name as a string constant.
 */
package com.solvarex.sportsrep;

public final class Manifest {
  public static final class permission {
    public static final String BIND_SERVICE = "com.solvarex.sportsrep.permission.BIND_SERVICE";
  }
}
