/*
 * Exposes a permission name suffix as a constant in a nested holder class.
 */
package com.unity3d.plugin;

public final class Manifest
{
    public static final class permission
    {

        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";

        public permission()
        {
        }
    }


    public Manifest()
    {
    }
}
