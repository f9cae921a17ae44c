/*
 * Holds one custom permission name string as a constant under the app's package.
 */
package com.evririo.nl.mobile.bamintict;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.evririo.nl.mobile.bamintict.permission.C2D_MESSAGE";
    }
}
