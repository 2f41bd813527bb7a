package com.mivorio.dev540217.app691273;

/**
 * Largest bitmap sizes the hardware canvas accepts, as read by MaxTextureSizeLinearLayout.
 */
public class TextureLimits {
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;
}
