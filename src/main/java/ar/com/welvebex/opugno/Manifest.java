/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package ar.com.welvebex.opugno;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="ar.com.welvebex.opugno.permission.C2D_MESSAGE";
    }
}
