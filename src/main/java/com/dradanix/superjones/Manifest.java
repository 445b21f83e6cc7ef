/*
 * Holds the package's single permission name as a compile-time constant.
 */
package com.dradanix.superjones;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.dradanix.superjones.permission.C2D_MESSAGE";
    }
}
