/*
 * Stands in for the repackaged Universal Image Loader's configuration (obfuscated member names);
 * builds a com.nostra13.universalimageloader ImageLoaderConfiguration.
 */
package com.imageloader.core;

import android.content.Context;

import com.imageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class ImageLoaderConfiguration {
    final com.nostra13.universalimageloader.core.ImageLoaderConfiguration config;

    private ImageLoaderConfiguration(com.nostra13.universalimageloader.core.ImageLoaderConfiguration config) {
        this.config = config;
    }

    public static class Builder {
        private final com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder builder;

        public Builder(Context context) {
            builder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context);
        }

        /** memoryCacheExtraOptions(maxWidth, maxHeight). */
        public Builder a(int maxWidth, int maxHeight) {
            builder.memoryCacheExtraOptions(maxWidth, maxHeight);
            return this;
        }

        /** diskCacheExtraOptions(maxWidth, maxHeight, processor). */
        public Builder a(int maxWidth, int maxHeight, BitmapProcessor processor) {
            builder.diskCacheExtraOptions(maxWidth, maxHeight, processor);
            return this;
        }

        /** threadPriority(priority). */
        public Builder a(int priority) {
            builder.threadPriority(priority);
            return this;
        }

        /** denyCacheImageMultipleSizesInMemory(). */
        public Builder a() {
            builder.denyCacheImageMultipleSizesInMemory();
            return this;
        }

        /** diskCacheFileNameGenerator(generator). */
        public Builder a(FileNameGenerator generator) {
            builder.diskCacheFileNameGenerator(generator);
            return this;
        }

        /** tasksProcessingOrder(type). */
        public Builder a(QueueProcessingType type) {
            builder.tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.valueOf(type.name()));
            return this;
        }

        /** build(). */
        public ImageLoaderConfiguration b() {
            return new ImageLoaderConfiguration(builder.build());
        }
    }
}
