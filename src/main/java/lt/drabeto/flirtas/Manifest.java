/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package lt.drabeto.flirtas;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "lt.drabeto.flirtas.permission.C2D_MESSAGE";
    }
}
