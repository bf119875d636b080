/*
 * Holds, in static state, the tab setup for three asset kinds (type 0 stickers, 1 backgrounds, 2
 * frames) and a list of recently used stickers. init reads each stored config string through
 * PrefSave, falls back to a built-in default, and passes it to the matching set...Config method.
 * That method parses "count-suffixes-names", keeps the tabs whose resource folder has files, and
 * stores the string again. The getTab methods then read those filtered lists by type and page
 * index, so init or a setter must run before them. addUsedSticker and loadUsedStickers share
 * usedStickers and a binary file of an int count followed by UTF strings.
 */
package com.quanotix.youmakeup.libapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Every field and method is static, so the object from getInstance carries no state of its own.
 */
public class AssetMgr {
    static public String logTag = "AssetMgr";
    static private String stickerConfigKey = "AssetMgr_Sticker_Config";
    static private String backgrdConfigKey = "AssetMgr_Backgrd_Config";
    static private String frameConfigKey = "AssetMgr_Frame_Config";

    /**
     * After a setter succeeds, each count equals the size of its suffix and name lists, because it
     * is incremented together with the two adds.
     */
    static private int stickerCount;
    static private int backgrdCount;
    static private int frameCount;
    /**
     * Entries contain at least one "/"; the text before the first slash is the group used to cap
     * recent stickers.
     */
    static private List<String> usedStickers = new ArrayList<String>();
    static private List<String> stickerSuffixes = new ArrayList<String>();
    static private List<String> stickerNames = new ArrayList<String>();
    static private List<String> backgrdSuffixes = new ArrayList<String>();
    static private List<String> backgrdNames = new ArrayList<String>();
    static private List<String> frameSuffixes = new ArrayList<String>();
    static private List<String> frameNames = new ArrayList<String>();

    static public AssetMgr instance = null;
    static public AssetMgr getInstance() {
        if (instance == null) instance = new AssetMgr();
        return instance;
    }

    /**
     * Every failure is caught and printed, so init never throws; a null or empty stored string
     * selects the default, which reset relies on.
     */
    static public void init() {
        Log.d(logTag, "# AssetMgr::init ...");
        try {
            String sCfg= PrefSave.getStr(stickerConfigKey);
            if (sCfg==null||sCfg.isEmpty())
                sCfg = "6-hot-decorate-vatin-cute-character-basic-Popular-Decorate-Lovely-Cute deco-Character-Classic";

            setStickerConfig(sCfg);

            sCfg=PrefSave.getStr(backgrdConfigKey);
            if (sCfg==null||sCfg.isEmpty()) sCfg = "3-new-vatin-basic-Popular-Lovely-Classic";

            setBackgrdConfig(sCfg);

            sCfg=PrefSave.getStr(frameConfigKey);
            if (sCfg==null||sCfg.isEmpty()) sCfg = "3-lov-new-basic-Lovely-Popular-Classic";

            setFrameConfig(sCfg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored strings are blanked before init reads them, which makes init fall back to the
     * three defaults.
     */
    static public void reset() {
        PrefSave.setStr(stickerConfigKey, "");
        PrefSave.setStr(backgrdConfigKey, "");
        PrefSave.setStr(frameConfigKey, "");
        init();
    }

    /**
     * Any type other than 0, 1 or 2 yields 0 tabs.
     */
    static public int getTabCnt(int type) {
        if (type==0) {
            return stickerCount;
        } else if (type==1) {
            return backgrdCount;
        } else if (type==2) {
            return frameCount;
        }
        return 0;
    }

    /**
     * An unknown type, or a page outside the filtered list (the IndexOutOfBounds is caught and
     * printed), returns "basic".
     */
    static public String getTabSuff(int type, int page) {
        String sName="basic";
        try {
            if (type == 0) {
                sName = stickerSuffixes.get(page);
            } else if (type == 1) {
                sName = backgrdSuffixes.get(page);
            } else if (type == 2) {
                sName = frameSuffixes.get(page);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sName;
    }

    static public String getTabName(int type, int page) {
        String sName="basic";
        try {
            if (type == 0) {
                sName = stickerNames.get(page);
            } else if (type == 1) {
                sName = backgrdNames.get(page);
            } else if (type == 2) {
                sName = frameNames.get(page);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sName;
    }

    /**
     * Returns the static list itself, so callers see later setter changes; an unknown type gives
     * null.
     */
    static public List<String> getTabSuffs(int type) {
        List<String> oNames=null;
        try {
            if (type==0) {
                oNames=stickerSuffixes;
            } else if (type==1) {
                oNames=backgrdSuffixes;
            } else if (type==2) {
                oNames=frameSuffixes;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oNames;
    }

    static public List<String> getTabNames(int type) {
        List<String> oNames=null;
        try {
            if (type==0) {
                oNames=stickerNames;
            } else if (type==1) {
                oNames=backgrdNames;
            } else if (type==2) {
                oNames=frameNames;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oNames;
    }

    /**
     * Prefix tests run top to bottom and the first match wins, e.g. "lovely" hits "lov" and
     * becomes "Lovely", while a string matching none, such as "hot", comes back unchanged. A null
     * input throws inside the try, is printed, and null is returned.
     */
    static public String getTabName(String str) {
        try {
            if (str.startsWith("bas"))
                str="Classic";
            else if (str.startsWith("mag"))
                str="Magazine";
            else if (str.startsWith("new"))
                str = "Natural";
            else if (str.startsWith("halo"))
                str = "Halloween";
            else if (str.startsWith("grid"))
                str = "Grids";
            else if (str.startsWith("thesun"))
                str = "Des. the Sun";
            else if (str.startsWith("pip") || str.startsWith("pop"))
                str = "Popular";
            else if (str.startsWith("frm"))
                str = "Frames";
            else if (str.startsWith("baby"))
                str = "Holiday";
            else if (str.startsWith("vatin"))
                str = "Lovely";
            else if (str.startsWith("fun"))
                str = "Funny";
            else if (str.startsWith("tex"))
                str = "Texture";
            else if (str.startsWith("xmas"))
                str = "Xmas";
            else if (str.startsWith("cute"))
                str = "Cutes";
            else if (str.startsWith("lov"))
                str = "Lovely";
            else if (str.startsWith("holi"))
                str = "Holiday";
            else if (str.startsWith("roma"))
                str = "Romantic";
            else if (str.startsWith("vale") || str.startsWith("vatin"))
                str = "Lovely";
            else if (str.startsWith("bth"))
                str = "Birthday";
            else if (str.startsWith("nat"))
                str = "Natural";
            else if (str.startsWith("tile"))
                str = "Tiles";
            else if (str.startsWith("hirs"))
                str = "HiRes";
            else if (str.startsWith("wod"))
                str = "Wonder";
            else if (str.startsWith("patt"))
                str = "Patterns";
            else if (str.startsWith("wea"))
                str = "Weathers";


            else if (str.startsWith("othr"))
                str = "Others";
            else if (str.startsWith("mor"))
                str = "More";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    // Config format: "count-suffix1-...-suffixN-name1-...-nameN"
    static public void setStickerConfig(String sCfg) {
        Log.d(logTag, "# setStickerConfig cfg = "+sCfg);
        try {
            // Splitting on "-" means suffixes and names can hold spaces but no dashes.
            String[] ps=sCfg.split("-");
            if (ps==null) return;

            int mCnt= AppUtil.parseInt(ps[0]);
            // Needs count*2+1 tokens, e.g. 13 for a count of 6; a shorter string returns before
            // any state changes, so the earlier tabs stay and nothing is stored. Extra tokens are
            // ignored.
            if (ps.length<(mCnt*2+1)) return;

            List<String> ssfxs=new ArrayList<String>();
            int idx=1;
            for (int i=0; i<mCnt; i++) {
                ssfxs.add(ps[idx++]);
            }

            List<String> snms=new ArrayList<String>();
            for (int i=0; i<mCnt; i++) {
                snms.add(ps[idx++]);
            }

            // The lists are cleared only after both loops have read their tokens, so page indices
            // afterwards refer to the filtered lists, not the config positions.
            stickerCount=0;
            stickerSuffixes.clear();
            stickerNames.clear();
            for(int i=0; i<mCnt; i++) {
                String ssfx=ssfxs.get(i);
                String snm=snms.get(i);

                String sdir = "decos_"+ssfx;
                // A suffix starting with "hot" is kept even when its "decos_" folder has no files;
                // every other tab needs ResMgr.getFilesCnt above zero, so the count can end below
                // mCnt.
                if (ssfx.startsWith("hot")||(ResMgr.getFilesCnt(sdir)>0)) {
                    stickerCount++;
                    stickerSuffixes.add(ssfx);
                    stickerNames.add(snm);
                }
            }
            // The full input is stored, including tabs filtered out, so a folder that gains files
            // shows up the next time init runs.
            PrefSave.setStr(stickerConfigKey, sCfg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses like setStickerConfig, but with the "grounds_" folder prefix and no "hot" exception.
     */
    static public void setBackgrdConfig(String sCfg) {
        Log.d(logTag, "# setBackgrdConfig cfg = "+sCfg);
        try {
            String[] ps=sCfg.split("-");
            if (ps==null) return;

            int mCnt= AppUtil.parseInt(ps[0]);
            if (ps.length<(mCnt*2+1)) return;

            List<String> ssfxs=new ArrayList<String>();
            int idx=1;
            for (int i=0; i<mCnt; i++) {
                ssfxs.add(ps[idx++]);
            }

            List<String> snms=new ArrayList<String>();
            for (int i=0; i<mCnt; i++) {
                snms.add(ps[idx++]);
            }

            backgrdCount=0;
            backgrdSuffixes.clear();
            backgrdNames.clear();
            for(int i=0; i<mCnt; i++) {
                String ssfx=ssfxs.get(i);
                String snm=snms.get(i);

                String sdir = "grounds_"+ssfx;
                if ((ResMgr.getFilesCnt(sdir)>0)) {
                    backgrdCount++;
                    backgrdSuffixes.add(ssfx);
                    backgrdNames.add(snm);
                }
            }
            PrefSave.setStr(backgrdConfigKey, sCfg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses like setStickerConfig, but with the "frames_" folder prefix and no "hot" exception.
     */
    static public void setFrameConfig(String sCfg) {
        Log.d(logTag, "# setFrameConfig cfg = "+sCfg);
        try {
            String[] ps=sCfg.split("-");
            if (ps==null) return;

            int mCnt= AppUtil.parseInt(ps[0]);
            if (ps.length<(mCnt*2+1)) return;

            List<String> ssfxs=new ArrayList<String>();
            int idx=1;
            for (int i=0; i<mCnt; i++) {
                ssfxs.add(ps[idx++]);
            }

            List<String> snms=new ArrayList<String>();
            for (int i=0; i<mCnt; i++) {
                snms.add(ps[idx++]);
            }

            frameCount=0;
            frameSuffixes.clear();
            frameNames.clear();
            for(int i=0; i<mCnt; i++) {
                String ssfx=ssfxs.get(i);
                String snm=snms.get(i);

                String sdir = "frames_"+ssfx;
                if ((ResMgr.getFilesCnt(sdir)>0)) {
                    frameCount++;
                    frameSuffixes.add(ssfx);
                    frameNames.add(snm);
                }
            }
            PrefSave.setStr(frameConfigKey, sCfg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for a name without "/", a name already in the list, or a failed write; the
     * entry is added in memory before the file is written.
     */
    static public boolean addUsedSticker(String sName) {
        Log.d(logTag,"## addUsedSticker...");

        try {
            String[] items=sName.split("/");
            if ((items == null) || (items.length < 2)) return false;

            // keep at most a limited number of recent stickers per group, dropping the oldest
            int first= -1;
            int cnt=0;
            for (int i=0; i<usedStickers.size(); i++) {
                if (usedStickers.get(i).equals(sName)) {
                    return false;
                }
                // The group test is a plain prefix check on the text before the first slash, and
                // first records the oldest matching index.
                if (usedStickers.get(i).startsWith(items[0])) {
                    if (first<0) first=i;
                    cnt++;
                }
            }

            // At most one entry is dropped per call, and only when the group already has 11 or
            // more; traced, 10 existing gives 11 after the add, and 11 existing drops the oldest
            // and stays at 11.
            if (cnt>10) usedStickers.remove(first);
            usedStickers.add(sName);

            // The whole list is rewritten each call as an int count and then one writeUTF per
            // entry; try-with-resources closes the stream even when a write throws.
            try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(SysHelper.dataPath+"files/sticker.bin"))) {
                dos.writeInt(usedStickers.size());
                for(int i=0; i<usedStickers.size(); i++) {
                    dos.writeUTF(usedStickers.get(i));
                }

                dos.flush();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The list is cleared first, so a missing or unreadable file leaves it empty or holding the
     * entries read before the error; the static list itself is returned.
     */
    static public List<String> loadUsedStickers() {
        Log.d(logTag,"## loadUsedStickers...");
        try {
            int cnt;

            usedStickers.clear();
            try (DataInputStream dis = new DataInputStream(new FileInputStream(SysHelper.dataPath+"files/sticker.bin"))) {
                // The read order must match the int-then-UTF layout written by addUsedSticker.
                cnt = dis.readInt();
                for (int i=0; i<cnt; i++) {
                    usedStickers.add(dis.readUTF());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return usedStickers;
    }
}
