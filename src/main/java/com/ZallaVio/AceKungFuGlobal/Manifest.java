/*
 * Holds one string constant naming the C2D_MESSAGE permission suffix.
 */
package com.ZallaVio.AceKungFuGlobal;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=".permission.C2D_MESSAGE";

     }
}
