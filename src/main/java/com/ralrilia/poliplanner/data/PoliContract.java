package com.ralrilia.poliplanner.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * PoliContract.java
 *
 * Contract class for the Poli database.
 * Describes the table names and column names for each table.
 * This class is not meant to be instantiated, hence its private constructor.
 *
 */

public class PoliContract {

    /* Contract class constructor made private for preventing instantiation */
    private PoliContract() { }

    /* The content authority is a name for the entire content provider */
    public static final String CONTENT_AUTHORITY = "com.ralrilia.poliplanner";

    /* Content uri combining content scheme and content authority */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /* Table paths */
    public static final String PATH_CAREER = "career";
    public static final String PATH_CLASS = "class";
    /**
     * This spelling is repeated in PrerrequisiteEntry.TABLE_NAME, its CONTENT_URI, its MIME types
     * and the provider matcher. Changing it in one place only makes that URI unmatched, and query
     * then throws IllegalArgumentException.
     */
    public static final String PATH_PRERREQUISITE = "prerrequisite";

    /* Inner class for Career table */
    public static class CareerEntry implements BaseColumns {

        /** The table name of the career */
        public final static String TABLE_NAME = "career";

        /* The career code */
        public final static String COLUMN_CODE = "code";

        /* The career name */
        public final static String COLUMN_NAME = "name";

        /* Full access content uri for Career table */
        public final static Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, PATH_CAREER);

        /**
         * The MIME type of the {@link #CONTENT_URI} for a list of careers.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_CAREER;

        /**
         * The MIME type of the {@link #CONTENT_URI} for a single career.
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_CAREER;
    }

    /* Inner class for Class table */
    public static class ClassEntry implements BaseColumns {

        /** The table name of the class */
        public final static String TABLE_NAME = "class";

        /* The class name */
        public final static String COLUMN_NAME = "name";

        /* The career that requires the class */
        public final static String COLUMN_CAREER_ID = "career_id";

        /* The class credits */
        public final static String COLUMN_CREDITS = "credits";

        /* The class credits percentage required to enroll the class*/
        public final static String COLUMN_CREDITS_PERCENTAGE_REQUIRED = "credits_percentage_required";

        /* The class recommended semester to study */
        public final static String COLUMN_SEMESTER = "semester";

        /* Full access content uri for Class table */
        public final static Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, PATH_CLASS);

        /**
         * The MIME type of the {@link #CONTENT_URI} for a list of classes.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_CLASS;

        /**
         * The MIME type of the {@link #CONTENT_URI} for a single class.
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_CLASS;
    }


    /* Inner class for Prerrequisite table */
    public static class PrerrequisiteEntry implements BaseColumns {

        /** The table name of the prerrequisite */
        public final static String TABLE_NAME = "prerrequisite";

        /* The class that is required */
        public final static String COLUMN_CLASS_1_ID = "class1_id";

        /* The class that requires the other class as prerrequisite */
        public final static String COLUMN_CLASS_2_ID = "class2_id";

        /* Full access content uri for Prerrequisite table */
        public final static Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, PATH_PRERREQUISITE);

        /**
         * The MIME type of the {@link #CONTENT_URI} for a list of prerrequisites.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_PRERREQUISITE;

        /**
         * The MIME type of the {@link #CONTENT_URI} for a single prerrequisite.
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_PRERREQUISITE;
    }

}
