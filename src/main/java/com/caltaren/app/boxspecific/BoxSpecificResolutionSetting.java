/*
 * Passes image sizes and image types through unchanged; each method returns its argument.
 */
package com.caltaren.app.boxspecific;

public class BoxSpecificResolutionSetting {

    public static int adjustSize(int originalSize) {
        return originalSize;
    }

    public static int adjustImageType(int originalImageType) {
         return originalImageType;
    }
}
