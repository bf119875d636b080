package com.quanotix.youmakeup.libapi;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

/**
 * Client of the app's news/version server. The server's address is the preference
 * "Server_Url" (an http:// or file: base URL; empty means no server), and each request
 * reads base + "/" + name.
 */
public class LibNet {
    static final String SERVER_URL = "Server_Url";
    private static String appKey;

    public static void init(String key) {
        appKey = key;
    }

    /** Reads base + "/" + name from the server (blocking). */
    static byte[] read(String name) throws IOException {
        String base = PrefSave.getStr(SERVER_URL);
        // No server comes out as an IOException, so callers handle it like any network failure.
        if (base.isEmpty()) throw new IOException("No server");
        URLConnection conn = new URL(base + "/" + name).openConnection();
        // Connecting and each read each give up after 10 s.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        return ResMgr.readAll(conn.getInputStream());
    }

    /** Reports a launch in the background: GET launch?app=..&version=..&offline=..&first=0|1, answer ignored. */
    public static void logLaunchApp(final int offlineLaunches, final boolean firstLaunch) {
        // Checked here so that no thread starts when there is no server.
        if (PrefSave.getStr(SERVER_URL).isEmpty()) return;
        new Thread() {
            public void run() {
                try {
                    read("launch?app=" + appKey + "&version=" + SysHelper.appVersion
                      + "&offline=" + offlineLaunches + "&first=" + (firstLaunch ? 1 : 0));
                }
                catch (IOException e) {
                    Log.d("LibNet", "logLaunchApp: " + e);
                }
            }
        }.start();
    }

    /**
     * Reads the server's version.json ({"version", "message", "url", "force"}); when it names a
     * newer version than SysHelper.appVersion, gives [message, url, force], else null.
     * Blocking: call it off the UI thread.
     */
    public static List<String> doCheckNewVersion() {
        try {
            JSONObject info = new JSONObject(new String(read("version.json"), "UTF-8"));
            // A version that is the same or older gives null, the same result as no update.
            if (compareVersions(info.getString("version"), SysHelper.appVersion) <= 0) return null;
            // A missing message or url gives "", and a missing force gives "0". A missing version
            // throws and gives null.
            return Arrays.asList(info.optString("message"), info.optString("url"), info.optString("force", "0"));
        }
        catch (Exception e) {
            // Any failure (no server, no network, bad JSON) reads as no update.
            Log.d("LibNet", "doCheckNewVersion: " + e);
            return null;
        }
    }

    /** Compares dotted version numbers part by part ("1.10" > "1.9", "2" == "2.0"). */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Missing parts count as 0, and so do parts that are not numbers: "1.2b" equals "1.0".
            int d = (i < pa.length ? AppUtil.parseInt(pa[i]) : 0) - (i < pb.length ? AppUtil.parseInt(pb[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }
}
