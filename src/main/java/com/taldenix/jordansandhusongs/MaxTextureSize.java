/*
 * Static fields, so every reader in the process shares one value.
 */
package com.taldenix.jordansandhusongs;

/**
 * The largest bitmap the GPU can draw, as MaxTextureSizeLinearLayout reads it off its first
 * hardware-accelerated canvas; 0 until then.
 */
public class MaxTextureSize {
    public static int maxWidth;
    public static int maxHeight;
}
