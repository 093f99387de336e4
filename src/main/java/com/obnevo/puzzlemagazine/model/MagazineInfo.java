/*
 * Holds one magazine's catalog data and decides which of its pages the player may open.
 * isPageAvailable and daysLeft read the segments built by setSegments, an age from daysOldPersonal
 * cached in dsttime, and unlock flags that unlockPage and unlockAllPages write to preferences
 * named by id. Static helpers rewrite an encrypted comma-separated "_details" record in Game.pref,
 * and hasCategory maps a magazine to puzzle categories. Instances made by customMagazine carry
 * only a link, an id below 200, and no date or segments.
 */
package com.obnevo.puzzlemagazine.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.crosswordshop.R;
import com.obnevo.puzzlemagazine.DBUtil;
import com.obnevo.puzzlemagazine.Game;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MagazineInfo {
    public boolean purchased;
    public boolean was_downloaded;
    public int min_version;
    public String set;
    public String price;
    public int set_id;
    public int vendor_id;
    public Date date;
    public String cover;
    public String name;
    public String vendor;
    public int id;
    public String folder;
    public String author;
    public int cover_id;
    public String key;
    public long last_update;
    public long last_file_modified;
    public int[] categories;

    public String http_link;
    private String http_link_name;

    private final static int  CATEGORY_CROSSWORDS = 1;
    private final static int  CATEGORY_KEYWORDS = 2;
    private final static int  CATEGORY_NUMBERS = 3;
    private final static int  CATEGORY_NONOGRAMS = 4;
    private final static int  CATEGORY_LINKAPIX = 5;
    private final static int  CATEGORY_WORDS = 6;
    private final static int  CATEGORY_LOGIC = 7;

    /**
     * Ids 101 to 106 make isAdvertise true. With segments unset every page passes isPageAvailable,
     * and with date unset isNew is false.
     */
    public static MagazineInfo OKMagainze = customMagazine(102, "Мы в \"Однокластниках\"", "Официальная страница", R.drawable.ok_cover, "http://ok.ru/group/example_group", "Все сканворды в OK");
    public static MagazineInfo VKMagainze = customMagazine(101, "Мы \"ВКонтакте\"", "Официальная страница", R.drawable.vk_cover, "http://vk.com/example_group", "Все сканворды в VK");

    public static MagazineInfo ADScanwords = customMagazine(103, "Сканворды", "Играть", R.drawable.ad_scanwords, "market://details?id=com.obnevo", "Сканворды");
    public static MagazineInfo ADLinkapix = customMagazine(104, "Филиппинские Кроссворды", "Играть", R.drawable.ad_linkapix, "market://details?id=com.aksoftware.linkapix.android", "Филиппинские Кроссворды");
    public static MagazineInfo ADMindGames = customMagazine(105, "Игры Разума", "Труднее не бывает!", R.drawable.ad_mindgames, "market://details?id=com.obnevo.worldpuzzle", "Игры Разума");
    public static MagazineInfo ADErudit = customMagazine(106, "Эрудит", "Давай сыграем", R.drawable.ad_erudit, "market://details?id=com.obnevo.erudit", "Эрудит");
    static private MagazineInfo customMagazine(int id, String name, String author, int cover_id, String http_link, String http_link_name) {
        MagazineInfo magazineInfo = new MagazineInfo();
        magazineInfo.id = id;
        magazineInfo.cover_id = cover_id;
        magazineInfo.name = name;
        magazineInfo.author = author;
        magazineInfo.http_link = http_link;
        magazineInfo.http_link_name = http_link_name;
        return magazineInfo;
    }

    public boolean should_load;
    private Segment[] segments;
    public AdInfo ad_info;

    /**
     * -1 means not yet computed; unlockAllPages resets it so the next daysOldPersonal call rereads
     * the stored start time.
     */
    private int dsttime = -1;

    public static final int FREE_PAGES_TO_ARCHIVED = 10;

    /**
     * True when date is after this moment one day ago: a magazine dated 20 hours back is new, one
     * dated 30 hours back is not, and a missing date is never new.
     */
    public boolean isNew() {
        if (date == null) return false;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return date.after(calendar.getTime());
    }

    /**
     * Overrides come first: no segments, an active subscription or a purchase opens every page. A
     * page with no score-counting object is free; it is looked up 1-based in
     * Game.mMagazineUI.mPageView.Magazine, not in this object, and a missing UI or an out-of-range
     * number also counts as free. After that, un_full in this magazine's preferences decides, and
     * then the first segment whose day limit exceeds the age.
     */
    public boolean isPageAvailable(int pageNumber) {
        if (segments == null) {
            return true;
        }
        if (Game.HAS_SUBSCRIBE_80)
            return true;
        if (purchased) {
            return true;
        }
        int days = daysOldPersonal();
        boolean hasScores = false;
        if (Game.mMagazineUI != null && Game.mMagazineUI.mPageView != null && Game.mMagazineUI.mPageView.Magazine != null) {
            List<Page> pages = Game.mMagazineUI.mPageView.Magazine.pages;
            if (pageNumber > 0 && pageNumber <= pages.size()) {
                for (int i = 0; i < pages.get(pageNumber - 1).elements.size(); i++) {
                    PageElement element = pages.get(pageNumber - 1).elements.get(i);
                    if (element instanceof PageObjectElement) {
                        if (((PageObjectElement) element).isScoreCount) {
                            hasScores = true;
                            break;
                        }
                    }
                }
            }
        }
        if (!hasScores)
            return true;

        SharedPreferences sp = Game.Instance.getSharedPreferences("" + id, Context.MODE_PRIVATE);

        if (sp.getInt("un_full", 0) > 0) {
            return true;
        }

        // Example with "7,10" and age 0: pages 1 to 10 pass, and page 11 passes only if un_11 is
        // 1. At age 1000 no segment qualifies, the loop ends and the page is open.
        for (Segment segment : segments) {
            if (days < segment.days) {
                boolean isAvailable = pageNumber <= segment.pages;
                if (isAvailable) {
                    return isAvailable;
                }
                return sp.getInt("un_" + pageNumber, 0) == 1;
            }
        }
        return true;
    }

    /**
     * Writes the flag isPageAvailable checks. apply updates the in-memory preferences at once, so
     * the page opens immediately.
     */
    public void unlockPage(int pageNumber) {
        SharedPreferences mSharedPreferences = Game.Instance.getSharedPreferences(id + "", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("un_" + pageNumber, 1);
        editor.apply();
        Game.sendTrackEvent("Монетки", "Разблокировка страницы: " + name, 1, "Монетки");

    }

    /**
     * A dstart of 0 makes daysOldPersonal return 1000, and un_full short-circuits isPageAvailable.
     * Clearing dsttime is needed, or this object would keep its cached age of 0.
     */
    public void unlockAllPages() {
        SharedPreferences mSharedPreferences = Game.Instance.getSharedPreferences(id + "", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong("dstart", 0);
        editor.putInt("un_full", 2);
        dsttime = -1;
        editor.apply();
        Game.sendTrackEvent("Монетки", "Разблокировка журнала: " + name, 30, "Монетки");
    }

    /**
     * Returns the days until the age reaches the limit of a still-pending segment whose range
     * (pages, pages+length] holds the page, else 0. With "7,10;14,20" and age 0, page 15 gives 7,
     * page 25 gives 14 and page 5 gives 0.
     */
    public int daysLeft(int pageNumber) {
        if (isOld()) {
            return -1;
        }
        if (segments == null) {
            return 0;
        }
        int days = daysOldPersonal();
        for (Segment segment : segments) {
            if (days < segment.days) {
                if (pageNumber > segment.pages && pageNumber <= segment.pages + segment.length) {
                    return segment.days - days;
                }
            }
        }
        return 0;
    }

    public boolean isOld() {
        return false;
    }

    public boolean isAdvertise() {
        return id < 200;
    }

    /**
     * More than 60 days since date counts as old for ids below 200000. With an active subscription
     * and a recorded start, the days since that start are subtracted first: a magazine dated 90
     * days ago with a 40-day-old subscription leaves 50, so it is not old.
     */
    public boolean isOldOld() {
        if (purchased) {
            return false;
        }
        int days = daysOld();
        if (days > 60 && Game.HAS_SUBSCRIBE_80 && Game.SUBSCRIBE_TIME > 0) {
            int dayses = (int) ((System.currentTimeMillis() - Game.SUBSCRIBE_TIME) / 86400000L);
            days -= dayses;
        }
        return days > 60 && id < 200000;
    }

    private int daysOld() {
        return (int) ((System.currentTimeMillis() - date.getTime()) / 86400000L);
    }

    /**
     * Yields only 0 or 1000, and 1000 only when the stored start, in seconds, is zero or less. The
     * default, date in seconds, is evaluated before the lookup, so date must be set even when
     * dstart exists.
     */
    private int daysOldPersonal() {
        if (dsttime != -1) {
            return dsttime;
        }
        SharedPreferences mSharedPreferences = Game.Instance.getSharedPreferences(id + "", Context.MODE_PRIVATE);
        long dstart = mSharedPreferences.getLong("dstart", date.getTime() / 1000);
        dstart = dstart * 1000;
        // a zero start time marks a fully unlocked magazine
        if (dstart <= 0) {
            dsttime = 1000;
            return 1000;
        } else {
            dsttime = 0;
            return 0;
        }
    }

    private static int UNLOCK_COINS_PRICE = 50;

    public void unlockSegmentByCoins() {
        if (segments == null) {
            return;
        }
        if (Game.getCoins(Game.pref) < UNLOCK_COINS_PRICE) {
            Game.Instance.showOkDialog(Game.r.getString(R.string.no_coins));
            return;
        }
        Game.consumeCoins(UNLOCK_COINS_PRICE, Game.pref, 2, id + "");
    }

    /**
     * Parses semicolon-separated "days,pages" pairs in order. Each length becomes the next pair's
     * pages minus its own and the last keeps 999999, so "7,10;14,20" gives lengths 10 and 999999.
     * A pair without a comma, or with a non-number, throws and leaves the later array entries
     * null.
     */
    public void setSegments(String value) {
        String segs[] = value.split(";");
        segments = new Segment[segs.length];
        for (int i = 0; i < segs.length; i++) {
            String s[] = segs[i].split(",");
            segments[i] = new Segment(Integer.parseInt(s[0]), Integer.parseInt(s[1]));
            if (i > 0) {
                segments[i - 1].length = segments[i].pages - segments[i - 1].pages;
            }
        }
    }

    class Segment {
        int days;
        int pages;
        int length = 999999;

        public Segment(int n_days, int n_pages) {
            days = n_days;
            pages = n_pages;
        }
    }

    /**
     * Keeps the first field, sets the second to now and the third to magState, and keeps the rest:
     * "1,500,0,x" with magState 2 becomes "1,<now>,2,x". With no record it writes
     * "0,<now>,magState".
     */
    static public void changeMagazineState(String magazineKey, int magState) {
        String detailsOld = Game.pref.getString(magazineKey + "_details", null);
        if (detailsOld != null && detailsOld.length() > 0) {
            detailsOld = DBUtil.decrypt(detailsOld);
            String pays[] = detailsOld.split(",");
            String detailsNew = pays[0] + "," + System.currentTimeMillis() + "," + magState;
            if (pays.length > 3) {
                for (int i = 3; i < pays.length; i++) {
                    detailsNew += ("," + pays[i]);
                }
            }
            SharedPreferences.Editor e = Game.pref.edit();
            e.putString(magazineKey + "_details", DBUtil.encrypt(detailsNew));
            e.apply();
        } else {
            SharedPreferences.Editor e = Game.pref.edit();
            e.putString(magazineKey + "_details", DBUtil.encrypt("0," + System.currentTimeMillis() + "," + magState));
            e.apply();
        }
    }

    /**
     * Sets the first field to magState and the second to now. The third becomes 1 if the magazine
     * is in the downloaded list, 2 if it is archived, and otherwise stays as it was. The value is
     * only put into the caller's editor, which the caller must then apply.
     */
    public static void changeMagazinePayState(int magId, int magState, SharedPreferences.Editor e) {
        String detailsOld = Game.pref.getString(magId + "_details", null);
        if (detailsOld != null && detailsOld.length() > 0) {
            detailsOld = DBUtil.decrypt(detailsOld);
            String pays[] = detailsOld.split(",");
            String detailsNew = magState + "," + System.currentTimeMillis();
            int mag_state = 0;
            if (Game.mMagazineUI != null) {
                MagazineInfo mi = Game.mMagazineUI.getMagazineInfoById(magId);
                if (mi != null) {
                    if (Game.mMagazineUI._downloaded.contains(mi)) {
                        mag_state = 1;
                    } else if (Game.mMagazineUI._archive.contains(mi)) {
                        mag_state = 2;
                    }
                }
            }
            // Example: "0,111,2" for a downloaded magazine with magState 1 becomes "1,<now>,1",
            // while a one-field record ends with just the two new fields.
            if (pays.length > 2) {
                for (int i = 2; i < pays.length; i++) {
                    if (mag_state > 0 && i == 2) {
                        detailsNew += ("," + mag_state);
                    } else {
                        detailsNew += ("," + pays[i]);
                    }
                }
            } else if (pays.length == 2) {
                if (mag_state > 0) {
                    detailsNew += ("," + mag_state);
                }
            }

            e.putString(magId + "_details", DBUtil.encrypt(detailsNew));
        } else {
            e.putString(magId + "_details", DBUtil.encrypt(magState + "," + System.currentTimeMillis() + ",0"));
        }
    }

    public void setSegmentsForOldMagazines() {
        setSegments("7,10");
    }

    /**
     * Category 9999 matches ids 114001 to 199999. A non-empty categories array is searched, and
     * when it has no match the vendor table is not consulted. Vendors other than 1 and 2 match
     * nothing.
     */
    public boolean hasCategory(int category) {
        if (category == 9999 && id > 114000 && id < 200000) {
            return true;
        }
        if (categories != null && categories.length > 0) {
            for (int cat : categories) {
                if (cat == category) {
                    return true;
                }
            }
        } else {
            switch (vendor_id) {
                case 1:
                    // unknown sets fall through to the vendor 2 mapping
                    if (id < 200000) {
                        switch (set_id) {
                            case 1:
                            case 7:
                                return category == CATEGORY_CROSSWORDS;
                            case 2:
                                return category == CATEGORY_LOGIC;
                            case 3:
                            case 4:
                                return category == CATEGORY_NUMBERS;
                            case 5:
                                return category == CATEGORY_WORDS;
                            case 6:
                                return category == CATEGORY_NONOGRAMS;
                            case 8:
                                return category == CATEGORY_LINKAPIX;
                            default:
                                break;
                        }
                    } else {
                        switch (set_id) {
                            case 1:
                            case 2:
                            case 9:
                                return category == CATEGORY_CROSSWORDS;
                            case 3:
                                return category == CATEGORY_LOGIC;
                            case 4:
                            case 5:
                                return category == CATEGORY_NUMBERS;
                            case 6:
                                return category == CATEGORY_WORDS;
                            case 7:
                                return category == CATEGORY_NONOGRAMS;
                            case 8:
                                return category == CATEGORY_LINKAPIX;
                            case 10:
                                return category == CATEGORY_KEYWORDS;
                            default:
                                break;
                        }
                    }
                // Also reached from vendor 1 when its table lacks the set, so a vendor 1 magazine
                // with set 99 maps to nonograms.
                case 2:
                    if (set_id == 99) {
                        return category == CATEGORY_NONOGRAMS;
                    }
                    switch (set_id) {
                        case 1:
                        case 4:
                        case 5:
                        case 6:
                            return category == CATEGORY_CROSSWORDS;
                        case 2:
                            return category == CATEGORY_KEYWORDS;
                        case 3:
                            return category == CATEGORY_NUMBERS;
                        case 7:
                            return category == CATEGORY_WORDS;
                        default:
                            return false;
                    }
                default:
                    return false;
            }
        }
        return false;
    }

    public boolean isChampionat() {
        return id >= 2000 && id <= 10000;
    }

    public boolean isChallenge() {
        return id >= 10001 && id <= 11000;
    }


    /**
     * Removes the "mag_loaded" entry when present. A non-string value under that key makes
     * getString throw, and the exception goes to DBUtil.postError.
     */
    public static void updateLoadedMagazines() {
        try {
            String mag_loaded = Game.pref.getString("mag_loaded", null);
            if (mag_loaded != null) {
                SharedPreferences.Editor e = Game.pref.edit();
                e.remove("mag_loaded");
                e.apply();
            }
        } catch (Exception e) {
            DBUtil.postError(e);
        }
    }
}
