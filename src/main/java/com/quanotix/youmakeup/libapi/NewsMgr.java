package com.quanotix.youmakeup.libapi;

import android.graphics.BitmapFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Promo pop-ups and "more apps" feeds from the server's news config:
 * {"redSign": "Makeup", "popups": [promo...], "feeds": [promo...]}, where a promo is
 * {"name", "title", "category", "packageName", "version", "marketUrl", "rate", "image"} and
 * "image" names a picture file beside the config on the server.
 * The config and its pictures are kept in the folder init names, so the last fetched
 * config is there at the next start. Before init nothing is fetched or offered.
 */
public class NewsMgr {
    /** PrefSave key of the red badge target (AppUtil.getRedSign). */
    static final String RED_SIGN = "News_Red_Sign";

    private static NewsMgr instance = null;
    private static String folder = null;
    /**
     * The fetch thread swaps in new lists; readers copy one into a local first, so a swap halfway
     * through a loop cannot mix two configs.
     */
    private static volatile List<PromoInfo> popups = null, feeds = null;
    private static int popupIndex = 0, feedIndex = 0;

    public static NewsMgr getInstance() {
        if (instance == null) instance = new NewsMgr();
        return instance;
    }

    /** Offers what the folder path holds: a config read before from another folder is dropped. */
    public static void init(String path) {
        folder = path;
        // popups back to null makes the next load read this folder's news.json.
        popups = feeds = null;
        popupIndex = feedIndex = 0;
    }

    /**
     * Fetches the config news_<id>.json and its pictures in the background. The config is
     * saved as news.json in the folder last, once its pictures are there.
     */
    public static void doGetNewsConfig(final int id) {
        // getStr gives "" for an absent key, so no server URL means nothing is fetched.
        if (folder == null || PrefSave.getStr(LibNet.SERVER_URL).isEmpty()) return;
        new Thread() {
            public void run() {
                try {
                    byte[] data = LibNet.read("news_" + id + ".json");
                    JSONObject cfg = new JSONObject(new String(data, "UTF-8"));
                    List<PromoInfo> newPopups = parse(cfg.optJSONArray("popups"));
                    List<PromoInfo> newFeeds = parse(cfg.optJSONArray("feeds"));
                    List<PromoInfo> all = new ArrayList<PromoInfo>(newPopups);
                    all.addAll(newFeeds);
                    for (PromoInfo info : all) {
                        File f = new File(info.imagePath);
                        // Only the file name is fetched from the server, the same name parse keeps
                        // locally, so a picture already on disk is not fetched again.
                        if (!f.exists()) write(LibNet.read(f.getName()), f);
                    }
                    PrefSave.setStr(RED_SIGN, cfg.optString("redSign"));
                    // Written after all pictures: a failed download throws before this, so the
                    // previous news.json stays and the next try fetches only what is still
                    // missing.
                    write(data, new File(folder, "news.json"));
                    // feeds before popups: load tests only popups, so a reader that sees popups
                    // set also finds feeds set.
                    feeds = newFeeds;
                    popups = newPopups;
                }
                catch (Exception e) {
                    Log.d("NewsMgr", "doGetNewsConfig: " + e);
                }
            }
        }.start();
    }

    /** The next pop-up whose picture is downloaded, starting over when first; null when none is left. */
    public static PromoInfo getNextPopups(boolean first) {
        if (!load()) return null;
        List<PromoInfo> list = popups;
        if (first) popupIndex = 0;
        while (popupIndex < list.size()) {
            // The index moves past a pop-up without its picture as well, so it is offered again
            // only after a call with first.
            PromoInfo info = list.get(popupIndex++);
            if (new File(info.imagePath).exists()) return info;
        }
        return null;
    }

    /** The next feed in turn, with its icon decoded when downloaded; null when there is none. */
    public static PromoInfo getNextFeeds() {
        if (!load()) return null;
        List<PromoInfo> list = feeds;
        if (list.isEmpty()) return null;
        // Round robin: with 3 feeds, calls give entries 0, 1, 2, 0. Every call decodes the icon
        // again; a missing file leaves bitmap null.
        PromoInfo info = list.get(feedIndex++ % list.size());
        info.bitmap = BitmapFactory.decodeFile(info.imagePath);
        return info;
    }

    /** Reads the saved news.json when not read yet; false when there is none. */
    private static synchronized boolean load() {
        // Non-null popups means a config is in memory, fetched or read.
        if (popups != null) return true;
        if (folder == null || !new File(folder, "news.json").exists()) return false;
        try {
            byte[] data = ResMgr.readAll(new FileInputStream(new File(folder, "news.json")));
            JSONObject cfg = new JSONObject(new String(data, "UTF-8"));
            // Same order as the fetch: feeds first, so popups set means both are.
            feeds = parse(cfg.optJSONArray("feeds"));
            popups = parse(cfg.optJSONArray("popups"));
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static List<PromoInfo> parse(JSONArray items) throws JSONException {
        List<PromoInfo> list = new ArrayList<PromoInfo>();
        // An absent array gives an empty list.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            PromoInfo info = new PromoInfo();
            info.name = o.optString("name");
            info.title = o.optString("title");
            info.category = o.optString("category");
            info.packageName = o.optString("packageName");
            info.version = o.optString("version");
            info.marketUrl = o.optString("marketUrl", "market://details?id=" + info.packageName);
            info.rate = o.optInt("rate");
            // Only the file name of "image" is kept: "img/p1.png" is stored as <folder>/p1.png. A
            // missing "image" throws, and the whole config is rejected.
            info.imagePath = new File(folder, new File(o.getString("image")).getName()).getPath();
            list.add(info);
        }
        return list;
    }

    /** Writes a file whole: a reader never sees it half written. */
    private static void write(byte[] data, File f) throws IOException {
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        }
        // The rename replaces f in one step, so nothing ever reads a partly written file.
        if (!tmp.renameTo(f)) throw new IOException("Cannot write " + f);
    }
}
