/*
 * Stands in for the repackaged Universal Image Loader's display options (obfuscated member names);
 * builds a com.nostra13.universalimageloader DisplayImageOptions.
 */
package com.imageloader.core;

import android.graphics.Bitmap;

public class DisplayImageOptions {
    final com.nostra13.universalimageloader.core.DisplayImageOptions options;

    private DisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions options) {
        this.options = options;
    }

    public static class Builder {
        private final com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder =
                new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();

        /** cacheInMemory(on). */
        public Builder a(boolean on) {
            builder.cacheInMemory(on);
            return this;
        }

        /** cacheOnDisk(on). */
        public Builder b(boolean on) {
            builder.cacheOnDisk(on);
            return this;
        }

        /** bitmapConfig(config). */
        public Builder a(Bitmap.Config config) {
            builder.bitmapConfig(config);
            return this;
        }

        /** build(). */
        public DisplayImageOptions a() {
            return new DisplayImageOptions(builder.build());
        }
    }
}
