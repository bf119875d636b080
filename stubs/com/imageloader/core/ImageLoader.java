/*
 * Stands in for the app's repackaged (name-obfuscated) Universal Image Loader: hands on to
 * Universal Image Loader 1.9.5 (com.nostra13.universalimageloader).
 */
package com.imageloader.core;

public class ImageLoader {
    private static final ImageLoader instance = new ImageLoader();

    public static ImageLoader getInstance() {
        return instance;
    }

    /** init(config). */
    public void a(ImageLoaderConfiguration config) {
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config.config);
    }
}
