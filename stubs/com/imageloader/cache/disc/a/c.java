/*
 * Stands in for the repackaged Universal Image Loader's MD5 file name generator
 * (cache.disc.naming.Md5FileNameGenerator under obfuscated names).
 */
package com.imageloader.cache.disc.a;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

public class c extends Md5FileNameGenerator {
}
