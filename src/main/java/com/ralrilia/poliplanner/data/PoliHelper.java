package com.ralrilia.poliplanner.data;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

/**
 * PoliHelper.java
 *
 * Helper class for Poli Database, backed by a database shipped in the app assets.
 *
 */

public class PoliHelper extends SQLiteAssetHelper {

    /** Name of the database file */
    private static final String DATABASE_NAME = "politecnica24.db";
    /**
     * Database version. If you change the database schema, you must increment the database
     * version. */
    private static final int DATABASE_VERSION = 1;

    /**
     * Constructs a new instance of {@link PoliHelper}.
     *
     * @param context of the app
     */
    public PoliHelper(Context context) {
        // SQLiteAssetHelper copies the prebuilt database file named here out of the app assets on
        // first open. The null factory selects the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

}
