/*
 * Holds four fixed integer resource identifiers in a public array that the static initializer
 * fills once when the class loads.
 */
package com.sollerio.shiningglitterlivewallpaper;

public final class ResourceIds {

    public static final int[] ids;
    static {
        ids = new int[] {
                2130903093,
                2130903094,
                2130903382,
                2130903419 };
    }
}
