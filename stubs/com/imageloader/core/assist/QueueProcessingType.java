/*
 * Stands in for the repackaged Universal Image Loader's task order; maps by name onto
 * com.nostra13.universalimageloader.core.assist.QueueProcessingType.
 */
package com.imageloader.core.assist;

public enum QueueProcessingType {
    LIFO
}
