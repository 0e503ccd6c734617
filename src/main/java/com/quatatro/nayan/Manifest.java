/*
 * Holds the app's custom permission names as string constants that code can refer to by field.
 */
package com.quatatro.nayan;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.quatatro.nayan.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.quatatro.nayan.permission.MAPS_RECEIVE";
    }
}
