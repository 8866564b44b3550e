/*
 * Exposes one permission name as a public static final string constant.
 */
package net.pelratra.android.okashi_en;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="net.pelratra.android.okashi_ja.permission.C2D_MESSAGE";
    }
}
