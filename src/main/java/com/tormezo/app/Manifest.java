/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.tormezo.app;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE=
                "your.package.name.permission.C2D_MESSAGE";
    }
}
