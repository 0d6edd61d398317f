/*
 * Holds the app's cloud-to-device message permission name as a constant.
 */
package br.com.melbetor.dr.remedio;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="br.com.melbetor.dr.remedio.permission.C2D_MESSAGE";
    }

}
