/*
 * Exposes one permission name as a compile-time string constant, reached through
 * Manifest.permission.mini4wdgp.
 */
package com.galnetra.mini4wdgp;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String mini4wdgp="com.galnetra.mini4wdgp";
  }
}
