/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package hk.zenrotec.ZenroTecDriver;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="hk.zenrotec.ZenroTecDriver.permission.C2D_MESSAGE";
    }
}
