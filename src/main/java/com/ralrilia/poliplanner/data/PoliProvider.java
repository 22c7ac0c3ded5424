package com.ralrilia.poliplanner.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrilia.poliplanner.data.PoliContract.CareerEntry;
import com.ralrilia.poliplanner.data.PoliContract.ClassEntry;
import com.ralrilia.poliplanner.data.PoliContract.PrerrequisiteEntry;

import static com.ralrilia.poliplanner.data.PoliContract.CONTENT_AUTHORITY;
import static com.ralrilia.poliplanner.data.PoliContract.PATH_CAREER;
import static com.ralrilia.poliplanner.data.PoliContract.PATH_CLASS;
import static com.ralrilia.poliplanner.data.PoliContract.PATH_PRERREQUISITE;

/**
 * PoliProvider.java
 *
 * {@link android.content.ContentProvider} for PoliPlanner app.
 * Contains methods for querying the database. Insert, update and delete are not supported.
 *
 */

public class PoliProvider extends ContentProvider {

    /* Database helper that will provide access to the database */
    private PoliHelper mDbHelper;

    /** Hooks for each of the content URIs */
    private static final int CAREERS = 100;
    /**
     * These codes only need to be distinct from each other and from UriMatcher.NO_MATCH (-1).
     * query and getType both switch on them, so a new code needs a case in each.
     */
    private static final int CAREER_ID = 101;
    private static final int CLASSES = 102;
    private static final int CLASS_ID = 103;
    private static final int PRERREQUISITES = 104;
    private static final int PRERREQUISITE_ID = 105;

    /** UriMatcher object to match a content URI to a corresponding code */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        /* Adding Uris to the matcher, uses exact match if the path matches entirely,
        *  and uses pattern match if the path matches the first part but the id represents an int */
        sUriMatcher.addURI(CONTENT_AUTHORITY, PATH_CAREER, CAREERS);
        // The "#" segment matches digits only. For example, career/7 maps to CAREER_ID, while
        // career/abc or career/7/x gives NO_MATCH, and query then throws.
        sUriMatcher.addURI(CONTENT_AUTHORITY, PATH_CAREER + "/#", CAREER_ID);
        sUriMatcher.addURI(CONTENT_AUTHORITY, PATH_CLASS, CLASSES);
        sUriMatcher.addURI(CONTENT_AUTHORITY, PATH_CLASS + "/#", CLASS_ID);
        sUriMatcher.addURI(CONTENT_AUTHORITY, PATH_PRERREQUISITE, PRERREQUISITES);
        sUriMatcher.addURI(CONTENT_AUTHORITY, PATH_PRERREQUISITE + "/#", PRERREQUISITE_ID);
    }

    /**
     * Building the helper does not open the database. It is opened on the first
     * getReadableDatabase call in query.
     */
    @Override
    public boolean onCreate() {
        /* Initialize helper */
        mDbHelper = new PoliHelper(getContext());
        return false;
    }

    /**
     * Reads one of the three tables selected by the URI and returns the cursor, which the caller
     * must close. An unmatched URI throws IllegalArgumentException instead of returning null.
     */
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Cursor cursor;

        /* Get readable database */
        SQLiteDatabase database = mDbHelper.getReadableDatabase();

        /* Get matched code from uri */
        int match = sUriMatcher.match(uri);
        switch (match) {
            case CAREERS:
                /* Query all careers table */
                cursor = database.query(CareerEntry.TABLE_NAME, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case CAREER_ID:
                /* Get the id */
                selection = CareerEntry._ID  + "=?";
                // For an id URI the caller's selection and selectionArgs are replaced, not
                // combined. For example, career/7 becomes "_id=?" with {"7"}, and any extra filter
                // passed in is dropped.
                selectionArgs = new String[] { String.valueOf(ContentUris.parseId(uri)) };
                /* Query the career table with the given id */
                cursor = database.query(CareerEntry.TABLE_NAME, projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            case CLASSES:
                /* Query all classes table */
                cursor = database.query(ClassEntry.TABLE_NAME, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case CLASS_ID:
                /* Get the id */
                selection = ClassEntry._ID  + "=?";
                // Same replacement as for careers: class/12 queries only the row whose _id is 12.
                selectionArgs = new String[] { String.valueOf(ContentUris.parseId(uri)) };
                /* Query the class table with the given id */
                cursor = database.query(ClassEntry.TABLE_NAME, projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            case PRERREQUISITES:
                /* Query all prerrequisites table */
                cursor = database.query(PrerrequisiteEntry.TABLE_NAME, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case PRERREQUISITE_ID:
                /* Get the id */
                selection = PrerrequisiteEntry._ID  + "=?";
                // Same replacement: prerrequisite/3 queries only the row whose _id is 3.
                selectionArgs = new String[] { String.valueOf(ContentUris.parseId(uri)) };
                /* Query the prerrequisite table with the given id */
                cursor = database.query(PrerrequisiteEntry.TABLE_NAME, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            default:
                // This also covers a different authority and paths deeper than table/id.
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }

        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // This must accept the same URI set as query: a table path returns the dir type, and an id
        // path returns the item type.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case CAREERS:
                return CareerEntry.CONTENT_TYPE;
            case CAREER_ID:
                return CareerEntry.CONTENT_ITEM_TYPE;
            case CLASSES:
                return ClassEntry.CONTENT_TYPE;
            case CLASS_ID:
                return ClassEntry.CONTENT_ITEM_TYPE;
            case PRERREQUISITES:
                return PrerrequisiteEntry.CONTENT_TYPE;
            case PRERREQUISITE_ID:
                return PrerrequisiteEntry.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        // Always returns null, and the database is never opened for writing.
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String s, @Nullable String[] strings) {
        // Always reports zero deleted rows.
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String s, @Nullable String[] strings) {
        // Always reports zero updated rows.
        return 0;
    }

}
