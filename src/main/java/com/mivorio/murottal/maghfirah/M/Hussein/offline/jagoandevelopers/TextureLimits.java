/*
 * The largest bitmap a hardware-accelerated canvas takes, as MaxTextureSizeLinearLayout reads it
 * on its first draw; 0 until then.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

public class TextureLimits {
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;
}
