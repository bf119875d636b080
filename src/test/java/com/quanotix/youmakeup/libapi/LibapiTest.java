/*
 * Checks AssetMgr's tab lists and recent-sticker store, LibNet's version check and NewsMgr's news
 * fetch under Robolectric. setUp initialises the preference, utility and system helpers with the
 * package name and creates the files folder under SysHelper.dataPath, where the sticker list is
 * written. The server is a file: URL in the Server_Url preference, pointing at a temporary folder
 * or at stubs/server, so each fetch reads from local disk. Tab configs are strings of a count,
 * that many suffixes and that many names joined by dashes, and are saved as the raw string in
 * preferences.
 */
package com.quanotix.youmakeup.libapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The rules in libapi that the home screen's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class LibapiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        PrefSave.init(app);
        AppUtil.init(app);
        SysHelper.init(app, "com.quanotix.youmakeup");
        // AssetMgr writes sticker.bin here, so the folder must exist.
        new File(SysHelper.dataPath + "files").mkdirs();
    }

    @Test
    public void assetMgrKeepsTabsWithFilesAndRecentStickers() {
        AssetMgr.init();
        // Of the default tabs only "hot" (always kept) and those whose asset folder has files stay.
        assertEquals(Arrays.asList("hot"), AssetMgr.getTabSuffs(0));
        assertEquals(Arrays.asList("new"), AssetMgr.getTabSuffs(1));
        assertEquals(Arrays.asList("Popular"), AssetMgr.getTabNames(1));
        // Page 2 starts from three default tabs, but only Popular has asset files, so one tab is
        // left.
        assertEquals(1, AssetMgr.getTabCnt(2));
        assertEquals("Popular", AssetMgr.getTabName(2, 0));

        assertTrue(AssetMgr.loadUsedStickers().isEmpty());
        assertTrue(AssetMgr.addUsedSticker("decos_hot/01.png"));
        assertTrue(AssetMgr.addUsedSticker("decos_new/02.png"));
        // Stickers are listed in the order they were added.
        assertEquals(Arrays.asList("decos_hot/01.png", "decos_new/02.png"), AssetMgr.loadUsedStickers());
        // The list is stored in sticker.bin under the files folder.
        assertTrue(new File(SysHelper.dataPath + "files/sticker.bin").isFile());
    }

    @Test
    public void configStringsParseOrKeepThePreviousTabs() {
        AssetMgr.setFrameConfig("2-new-gone-Fresh-Gone");
        // "2-new-gone-Fresh-Gone" means two tabs with suffixes new and gone and names Fresh and
        // Gone; gone has no asset files, so only new / Fresh is kept.
        assertEquals(Arrays.asList("new"), AssetMgr.getTabSuffs(2));
        assertEquals(Arrays.asList("Fresh"), AssetMgr.getTabNames(2));
        assertEquals("2-new-gone-Fresh-Gone", PrefSave.getStr("AssetMgr_Frame_Config"));

        // Too few fields for the count: the tabs and the saved string stay.
        AssetMgr.setFrameConfig("3-new-Fresh");
        // A count of 3 needs 1 + 3 + 3 = 7 fields but this string has 3.
        assertEquals(Arrays.asList("Fresh"), AssetMgr.getTabNames(2));
        assertEquals("2-new-gone-Fresh-Gone", PrefSave.getStr("AssetMgr_Frame_Config"));
        // An unknown page or type falls back to "basic".
        assertEquals("basic", AssetMgr.getTabSuff(2, 5));
        assertEquals("basic", AssetMgr.getTabName(7, 0));

        // A saved config is read back at init; reset goes back to the defaults.
        AssetMgr.init();
        // init reads the saved config back from preferences.
        assertEquals(Arrays.asList("Fresh"), AssetMgr.getTabNames(2));
        AssetMgr.reset();
        assertEquals(Arrays.asList("Popular"), AssetMgr.getTabNames(2));
        // Reset saves the default string as well; of its three tabs only Popular passes the file
        // check.
        assertEquals("3-lov-new-basic-Lovely-Popular-Classic", PrefSave.getStr("AssetMgr_Frame_Config"));
    }

    @Test
    public void usedStickersSkipRepeatsAndKeepElevenPerGroup() {
        AssetMgr.loadUsedStickers();
        assertTrue(AssetMgr.addUsedSticker("decos_cute/00.png"));
        // Twelve hot stickers 0 to 11 against a limit of eleven per group, so the oldest, 0, is
        // dropped.
        for (int i = 0; i < 12; i++) AssetMgr.addUsedSticker("decos_hot/" + i + ".png");
        assertFalse(AssetMgr.addUsedSticker("decos_hot/11.png"));
        // A name with no folder part belongs to no group and is refused.
        assertFalse(AssetMgr.addUsedSticker("no-group"));
        List<String> used = AssetMgr.loadUsedStickers();
        // The cute sticker plus hot 1 to 11 gives 12 entries, with the cute one still first.
        assertEquals(12, used.size());
        assertEquals("decos_cute/00.png", used.get(0));
        assertEquals("decos_hot/1.png", used.get(1));
        assertEquals("decos_hot/11.png", used.get(11));
    }

    @Test
    public void versionCheckNeedsAServerAndANewerVersion() throws Exception {
        assertNull(LibNet.doCheckNewVersion()); // no server configured
        File server = tmp.newFolder();
        // The version check reads version.json from this folder through the file: URL.
        PrefSave.setStr("Server_Url", "file:" + server);
        assertNull(LibNet.doCheckNewVersion()); // server without the file

        SysHelper.appVersion = "1.9";
        // Versions are compared part by part as numbers against 1.9: 1.10 is newer since 10 > 9,
        // 1.9.0 equals 1.9, 2 is newer, and a non-numeric x does not count as newer.
        String[][] cases = {{"1.10", "newer"}, {"1.9.0", "same"}, {"1.9", "same"}, {"1.8.9", "older"}, {"2", "newer"}, {"x", "older"}};
        for (String[] c : cases) {
            Files.write(new File(server, "version.json").toPath(),
              ("{\"version\":\"" + c[0] + "\",\"message\":\"m\",\"url\":\"u\"}").getBytes());
            List<String> info = LibNet.doCheckNewVersion();
            assertEquals(c[0], c[1].equals("newer"), info != null);
            // A newer version returns the message, the URL and "0", in that order.
            if (info != null) assertEquals(Arrays.asList("m", "u", "0"), info);
        }
        Files.write(new File(server, "version.json").toPath(), "not json".getBytes());
        // A file that is not JSON gives no result.
        assertNull(LibNet.doCheckNewVersion());
    }

    @Test
    public void newsConfigFeedsPopupsAndTheBadge() throws Exception {
        File folder = tmp.newFolder();
        NewsMgr.init(folder.getPath());
        NewsMgr.doGetNewsConfig(0); // no server: nothing is fetched or offered
        assertNull(NewsMgr.getNextPopups(true));
        assertNull(NewsMgr.getNextFeeds());
        // With nothing fetched, the badge text is empty.
        assertEquals("", AppUtil.getRedSign());

        PrefSave.setStr("Server_Url", "file:" + new File("stubs/server").getAbsolutePath());
        NewsMgr.doGetNewsConfig(0);
        File saved = new File(folder, "news.json");
        // The fetch finishes in the background, so the test polls up to about 10 s for news.json.
        for (int i = 0; i < 500 && !saved.exists(); i++) Thread.sleep(20);
        assertTrue(saved.exists());
        assertTrue(new File(folder, "popup_1.png").isFile());
        // The fetched config sets the badge text and downloads the pop-up picture beside
        // news.json.
        assertEquals("Makeup", AppUtil.getRedSign());

        // The next start reads the saved config.
        NewsMgr.init(folder.getPath());
        assertEquals("com.yubitu.android.BestieCam", NewsMgr.getNextPopups(true).packageName);
        assertNull(NewsMgr.getNextPopups(false));
        // A call with false gives nothing, while a later call with true offers a pop-up again.
        assertNotNull(NewsMgr.getNextPopups(true));
        PromoInfo feed = NewsMgr.getNextFeeds();
        assertEquals("PhotoWonder - Collage Maker", feed.title);
        // The feed's picture is loaded, 64 px wide.
        assertEquals(64, feed.bitmap.getWidth());

        // A pop-up whose picture is missing is not offered.
        new File(folder, "popup_1.png").delete();
        NewsMgr.init(folder.getPath());
        // After the pop-up's picture is deleted and the config read again, no pop-up is offered.
        assertNull(NewsMgr.getNextPopups(true));
    }
}
