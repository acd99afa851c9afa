/*
 * A process-wide SQLiteOpenHelper singleton keeps every cached ad as a row, keyed by tab and ad
 * key. saveAds replaces a whole tab and updateAds replaces single ads, each in one transaction.
 * queryAds rebuilds AdInfo objects from the stored JSON and fields in insertion order. All public
 * methods synchronize on the instance, so reads and writes from different threads run one at a
 * time.
 */
package com.us.imp.internal.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.us.api.AdStatus;
import com.us.api.UsSdk;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad cache on disk: an SQLite table of the ads last loaded for each tab ("<posid>" or
 * "<posid>_<tabid>"), with each ad's JSON, its html (which a load may change), whether it was
 * shown, its status and when it was loaded.
 */
public final class AdCacheStore extends SQLiteOpenHelper {
    /** queryAds' error when the database cannot be read. */
    public static final int ERROR_DATABASE = 111;
    /**
     * Created on the first getInstance call, then reused.
     */
    private static AdCacheStore instance;

    private AdCacheStore(Context context) {
        super(context, "us_sdk_ads.db", null, 1);
    }

    public static synchronized AdCacheStore getInstance() {
        if (instance == null) {
            // The application context keeps the helper from holding on to a shorter-lived context.
            instance = new AdCacheStore(UsSdk.getContext().getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per ad per tab; ad_key ties together the rows of one ad across tabs, which
        // updateStatus relies on.
        db.execSQL("CREATE TABLE ads (_id INTEGER PRIMARY KEY AUTOINCREMENT, tab TEXT, ad_key TEXT, posid TEXT,"
                + " tab_id TEXT, json TEXT, html TEXT, showed INTEGER, status INTEGER, create_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Maps each stored AdInfo field to its column; queryAds reads back all of them but tab and
     * ad_key.
     */
    private static ContentValues values(String tab, AdInfo ad) {
        ContentValues values = new ContentValues();
        values.put("tab", tab);
        values.put("ad_key", ad.key());
        values.put("posid", ad.posid);
        values.put("tab_id", ad.tabId);
        values.put("json", ad.json);
        values.put("html", ad.html);
        values.put("showed", ad.showed ? 1 : 0);
        values.put("status", ad.status);
        values.put("create_time", ad.createTime);
        return values;
    }

    /** Replaces the tab's ads with these; returns how many were stored. */
    public synchronized int saveAds(String tab, List<AdInfo> ads) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // If the delete or an insert throws, endTransaction runs without setTransactionSuccessful
        // and rolls back, so the tab keeps its old ads.
        try {
            db.delete("ads", "tab = ?", new String[]{tab});
            int count = insert(db, tab, ads);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /** Stores these ads in the tab in place of their earlier rows, keeping its other ads. */
    public synchronized int updateAds(String tab, List<AdInfo> ads) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (AdInfo ad : ads) {
                // Deletes by key first, so a re-stored ad replaces its row instead of gaining a
                // second one; the tab's other ads stay.
                db.delete("ads", "tab = ? AND ad_key = ?", new String[]{tab, ad.key()});
            }
            int count = insert(db, tab, ads);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    private static int insert(SQLiteDatabase db, String tab, List<AdInfo> ads) {
        int count = 0;
        for (AdInfo ad : ads) {
            // Null ads are skipped and failed inserts, which return -1, are not counted: three ads
            // with one null give 2.
            if (ad != null && db.insert("ads", null, values(tab, ad)) != -1) {
                count++;
            }
        }
        return count;
    }

    public synchronized void deleteAd(String tab, AdInfo ad) {
        getWritableDatabase().delete("ads", "tab = ? AND ad_key = ?", new String[]{tab, ad.key()});
    }

    public synchronized void clearAds(String tab) {
        getWritableDatabase().delete("ads", "tab = ?", new String[]{tab});
    }

    public synchronized int getAdCount(String tab) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM ads WHERE tab = ?", new String[]{tab});
        try {
            // COUNT yields one row; the zero fallback covers an empty cursor.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The tab's ads in the order they were stored, an empty list when it has none. A database
     * that cannot be read gives an empty list and ERROR_DATABASE in errorInfo.
     */
    public synchronized List<AdInfo> queryAds(String tab, ErrorHolder errorInfo) {
        List<AdInfo> ads = new ArrayList<AdInfo>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query("ads", new String[]{"posid", "tab_id", "json", "html", "showed", "status", "create_time"},
                    "tab = ?", new String[]{tab}, null, null, "_id");
            while (cursor.moveToNext()) {
                // Columns 0, 2 and 1 are posid, json and tab_id, in the order of the projection
                // above.
                AdInfo ad = AdConstants.parseAd(cursor.getString(0), new JSONObject(cursor.getString(2)), cursor.getString(1));
                ad.html = cursor.getString(3);
                ad.showed = cursor.getInt(4) != 0;
                ad.status = cursor.getInt(5);
                ad.createTime = cursor.getLong(6);
                ads.add(ad);
            }
        } catch (Exception e) {
            ads.clear();
            ErrorHolder.setErrorCode(errorInfo, ERROR_DATABASE);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ads;
    }

    /**
     * Marks the ad shown (null status) or abandoned, in memory and in every tab that holds it.
     */
    public synchronized void updateStatus(AdInfo ad, AdStatus status) {
        // Only ABANDON changes the status; null and every other status mark the ad shown.
        if (status == AdStatus.ABANDON) {
            ad.status = AdInfo.STATUS_ABANDON;
        } else {
            ad.showed = true;
        }
        ContentValues values = new ContentValues();
        values.put("showed", ad.showed ? 1 : 0);
        values.put("status", ad.status);
        // Matches on ad_key alone, so the change reaches the ad's rows in every tab; the in-memory
        // object is changed first.
        getWritableDatabase().update("ads", values, "ad_key = ?", new String[]{ad.key()});
    }
}
