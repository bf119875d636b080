package com.quanotix.youmakeup.libapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads the APK assets (paths relative to assets/, e.g. "face_hairs/Hair_01.png") and the
 * resource header, through the application context AppUtil.init keeps.
 */
public class ResMgr {
    /**
     * One header for the process: a second loadHeader overwrites equal keys and keeps the others.
     */
    private static final Properties header = new Properties();

    /** Reads the raw resource resId, a key=value text (app=..., assets=...), into the header. */
    public static void loadHeader(Context ctx, int resId) {
        try (InputStream in = ctx.getResources().openRawResource(resId)) {
            // Properties.load reads the stream as ISO-8859-1.
            header.load(in);
            Log.d("ResMgr", "Header: " + header);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Decodes an asset image, mutable ARGB_8888, with inSampleSize sample; null when it fails. */
    public static Bitmap getBitmapPath(String assetPath, int sample) {
        try (InputStream in = AppUtil.context.getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in, null, BitmapHelper.options(sample));
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Appends "folder/<file>" for every file of an asset folder, sorted by name. */
    public static void getFolderFiles(String folder, List<String> out) {
        String[] names = list(folder);
        // The asset list has no guaranteed order; sorting keeps index-based picks stable. It sorts
        // as text: "Hair_10" before "Hair_2".
        Arrays.sort(names);
        for (String name : names) out.add(folder + "/" + name);
    }

    /** Number of files in an asset folder, 0 when it does not exist. */
    public static int getFilesCnt(String folder) {
        return list(folder).length;
    }

    private static String[] list(String folder) {
        try {
            String[] names = AppUtil.context.getAssets().list(folder);
            // list may give null; an empty array lets callers loop without a check, and a missing
            // folder counts as 0.
            return names != null ? names : new String[0];
        }
        catch (IOException e) {
            return new String[0];
        }
    }

    /** The whole asset as bytes, null when it cannot be read. */
    public static byte[] getDataPath(String assetPath) {
        try {
            // readAll closes the asset stream.
            return readAll(AppUtil.context.getAssets().open(assetPath));
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Copies an asset to destFile. */
    public static void writeToFile(String assetPath, String destFile) throws IOException {
        copy(AppUtil.context.getAssets().open(assetPath), new FileOutputStream(destFile));
    }

    /** Extracts a zip asset into destDir. */
    public static void unZipFiles(String assetZip, String destDir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(AppUtil.context.getAssets().open(assetZip))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File f = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                // An entry may come without its folder entry, so its parent folders are made
                // first.
                f.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(f)) {
                    byte[] buf = new byte[8192];
                    // read returns -1 at the end of the current entry, not of the whole zip.
                    for (int n; (n = zip.read(buf)) > 0; ) out.write(buf, 0, n);
                }
            }
        }
    }

    /** Reads in to its end and closes it. */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    /** Copies in to out and closes both. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream i = in; OutputStream o = out) {
            byte[] buf = new byte[8192];
            // read blocks until it has at least one byte or reaches the end, so with a non-empty
            // buffer it gives 0 only at the end.
            for (int n; (n = i.read(buf)) > 0; ) o.write(buf, 0, n);
        }
    }
}
