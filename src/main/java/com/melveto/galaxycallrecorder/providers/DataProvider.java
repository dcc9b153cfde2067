/*
 * Exposes call recordings, their groups and stored error entries through content URIs under one
 * authority. The UriMatcher built in the static block maps each path to a code, and query, insert
 * and delete switch on that code. Record and group reads are rebuilt on every call from the
 * recordings found in the output directory into in-memory MatrixCursors. Error reads, inserts and
 * deletes go through the DatabaseService obtained in onCreate. After a change, the records or
 * errors URI is notified so registered observers can reload.
 */
package com.melveto.galaxycallrecorder.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.melveto.galaxycallrecorder.CommonSettings;
import com.melveto.galaxycallrecorder.DatabaseService;
import com.melveto.galaxycallrecorder.GalaxyCallRecorder;
import com.melveto.galaxycallrecorder.Groups;
import com.melveto.galaxycallrecorder.Helpers;
import com.melveto.galaxycallrecorder.R;
import com.melveto.galaxycallrecorder.Records;
import com.melveto.galaxycallrecorder.dao.ErrorDao;
import com.melveto.galaxycallrecorder.dao.Record;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataProvider extends ContentProvider {
    private static final Logger LOG = LoggerFactory.getLogger(DataProvider.class);
    private static final int RECORDS = 1;
    private static final int GROUPS = 2;
    private static final int RECORDS_PER_GROUP = 3;
    private static final int ERRORS = 4;
    private static final int ERROR_WITH_ID = 5;
    private static final UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.melveto.galaxycallrecorder.GalaxyCallRecorder", "records", RECORDS);
        sUriMatcher.addURI("com.melveto.galaxycallrecorder.GalaxyCallRecorder", "groups", GROUPS);
        sUriMatcher.addURI("com.melveto.galaxycallrecorder.GalaxyCallRecorder", "records/*", RECORDS_PER_GROUP);
        sUriMatcher.addURI("com.melveto.galaxycallrecorder.GalaxyCallRecorder", "errors", ERRORS);
        sUriMatcher.addURI("com.melveto.galaxycallrecorder.GalaxyCallRecorder", "errors/*", ERROR_WITH_ID);
    }

    /**
     * Scans the recordings that Records.get returns for the output directory, passing the
     * "delete_records_after" setting (default 3). It returns one row per distinct group in
     * first-seen order, numbered from 1; records in groups A, B, A give rows (1, A) and (2, B). A
     * record whose group lookup throws is logged and skipped.
     */
    public static Cursor getGroupsCursor(Context context) {
        MatrixCursor c = new MatrixCursor(Groups.getColumns(context));
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int deleteAfterDays = Helpers.getIntegerFromSettings(prefs, "delete_records_after", 3);

        int id = 0;
        // A list rather than a set keeps the first-seen order of groups, which decides their row
        // ids.
        List<String> groups = new ArrayList<String>();
        for (Record record : Records.get(context, CommonSettings.getOutputDirectory(context, false), deleteAfterDays))
        {
            try {
                String group = record.getGroup(context);
                if (!groups.contains(group)) {
                    groups.add(group);
                }
            }
            catch(Exception ex) {
                LOG.error("getGroupsCursor - oops!", ex);
            }
        }

        for (String group : groups) {
            try {
                // Pre-increment makes the first row id 1, not 0.
                c.addRow(new Object[] {++id, group});
            }
            catch(Exception ex) {
                LOG.error("oops!", ex);
            }
        }

        return c;
    }

    /**
     * Builds one row per recording from getObjects; a null group returns all recordings, otherwise
     * only those whose group equals it exactly.
     */
    public static Cursor getRecordsCursor(Context context, String group) {
        MatrixCursor c = new MatrixCursor(Records.getColumns(context));
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int deleteAfterDays = Helpers.getIntegerFromSettings(prefs, "delete_records_after", 3);

        for (Record record : Records.get(context, CommonSettings.getOutputDirectory(context, false), deleteAfterDays))
        {
            if (group != null) {
                if (!group.equals(record.getGroup(context))) {
                    //Skip non matching group
                    continue;
                }
            }
            try {
                c.addRow(record.getObjects());
            } catch (Exception e) {
                LOG.error("getRecordsCursor - oops!", e);
            }
        }

        return c;
    }

    /**
     * Assigned in onCreate; every error operation depends on it, while the static cursor builders
     * do not.
     */
    private DatabaseService databaseService;

    @Override
    public boolean onCreate() {
        this.databaseService = DatabaseService.getInstance(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriMatch = sUriMatcher.match(uri);

        LOG.debug("delete: " + uri.toString());

        switch (uriMatch) {
            case ERROR_WITH_ID: {
                // parseId reads the last segment as a long, so "errors/7" deletes id 7; a
                // non-numeric segment makes parseId throw NumberFormatException.
                long id = ContentUris.parseId(uri);

                return deleteErrors(Long.toString(id));
            }
            case ERRORS: {
                // The selection is read as a bare error id, not an SQL clause; ErrorsView passes
                // the id this way.
                return deleteErrors(selection);
            }
            case RECORDS: {
                // Expects the selection to be the filepath_field string and the selection
                // arguments to be file paths.
                return deleteRecords(selection, selectionArgs);
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * A null or empty id builds no where clause, so every error row is deleted. An id that is not
     * a number deletes nothing.
     */
    private int deleteErrors(String id)
    {
        try {
            DeleteBuilder<ErrorDao, Integer> deleteBuilderErrors = this.databaseService.getErrorDao().deleteBuilder();
            if ((id != null) && (!"".equals(id))) {
                try {
                    long errorId = Long.parseLong(id);
                    // Narrows the parsed long to int to compare against the integer primary key.
                    deleteBuilderErrors.where().idEq((int) errorId);
                } catch (NumberFormatException e) {
                    LOG.error("could not delete error record for number: " + id, e);
                    return 0;
                }
            }

            int iResult = this.databaseService.getErrorDao().delete(deleteBuilderErrors.prepare());
            // Notifies even when no row matched.
            getContext().getContentResolver().notifyChange(GalaxyCallRecorder.ERRORS_CONTENT_URI, null);
            return iResult;
        } catch (SQLException e) {
            LOG.error("could not delete error record for number: " + id, e);
        }
        return 0;
    }

    /**
     * Acts only when the selection equals the filepath_field resource string; any other selection
     * returns 0 without notifying. Each non-empty path that lies inside the output directory is
     * deleted from disk, and only successful deletes are counted.
     */
    private int deleteRecords(String selection, String[] selectionArgs)
    {
        int iResult = 0;

        if (selection.equals(getContext().getString(R.string.filepath_field))) {
            File outputDirectory = new File(String.valueOf(CommonSettings.getOutputDirectory(getContext(), false)));
            for(String filePath : selectionArgs) {
                if ((filePath == null) || ("".equals(filePath))) {
                    continue;
                }

                File toDelete = new File(filePath);
                // A path such as "<output>/../other/x" canonicalises outside the output directory
                // and is skipped.
                if (!isInsideDirectory(outputDirectory, toDelete)) {
                    LOG.error("not deleting file outside of output directory: " + filePath);
                    continue;
                }

                boolean deleted = toDelete.delete();
                if (deleted) {
                    iResult++;
                }
            }

            getContext().getContentResolver().notifyChange(GalaxyCallRecorder.RECORDS_CONTENT_URI, null);
        }

        return iResult;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * check; if either path cannot be resolved the file counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String directoryPath = directory.getCanonicalPath();
            // The trailing separator stops a sibling such as "/rec2/a" from matching the directory
            // "/rec".
            if (!directoryPath.endsWith(File.separator)) {
                directoryPath += File.separator;
            }
            return file.getCanonicalPath().startsWith(directoryPath);
        } catch (IOException e) {
            LOG.error("could not resolve path: " + file.getPath(), e);
            return false;
        }
    }

    public DatabaseService getDataService() {
        return databaseService;
    }

    /**
     * Returns the database cursor, or null when the query throws; query then hands that null to
     * the caller.
     */
    public Cursor getErrorsCursor() {

        Cursor c = null;

        try {
            c = this.databaseService.getErrorsCursor();
        } catch (SQLException e) {
            LOG.error("getErrorsCursor - oops!", e);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri newUri = null;
        int uriMatch = sUriMatcher.match(uri);

        LOG.debug("insert query: " + uri.toString());

        switch (uriMatch) {
            case ERRORS: {
                // Builds the entity from the incoming values; createOrUpdate inserts it or
                // replaces the row with the same id.
                ErrorDao errorRecord = new ErrorDao(values);

                try {
                    this.databaseService.getErrorDao().createOrUpdate(errorRecord);
                } catch (SQLException e) {
                    LOG.error("could not insert error record: " + uri.toString(), e);
                    // Returns null without notifying when the save fails.
                    return newUri;
                }

                getContext().getContentResolver().notifyChange(uri, null);

                // Appends the id the record holds after saving, for example "errors/7".
                newUri = ContentUris.withAppendedId(uri, errorRecord.getId());
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return newUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        int uriMatch = sUriMatcher.match(uri);

        LOG.debug("query: " + uri.toString());

        switch (uriMatch) {
            case ERRORS: {
                cursor = getErrorsCursor();
                break;
            }
            case RECORDS_PER_GROUP: {
                // The last segment is the group name, so "records/Work" returns only the
                // recordings in group "Work".
                cursor = getRecordsCursor(getContext(), uri.getLastPathSegment());
                break;
            }
            case RECORDS: {
                cursor = getRecordsCursor(getContext(), null);
                break;
            }
            case GROUPS: {
                cursor = getGroupsCursor(getContext());
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
