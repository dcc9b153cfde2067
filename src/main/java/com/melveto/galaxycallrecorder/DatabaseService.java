/*
 * An ORMLite SQLite helper for the app's "data.db" database, which holds one table mapped from
 * ErrorDao. The schema version comes from a string resource, and any version change drops and
 * recreates the table, losing stored errors. getInstance caches one helper from OpenHelperManager
 * in a static field. getErrorDao caches the DAO, and getErrorsCursor returns all error rows
 * through raw SQL for cursor-based views.
 */
package com.melveto.galaxycallrecorder;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.melveto.galaxycallrecorder.dao.ErrorDao;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseService extends OrmLiteSqliteOpenHelper {

    public static final String DATABASE_NAME = "data";
    public static final String DATABASE_EXT = ".db";
    public static final String DATABASE_PATH = "/data/data/com.melveto.galaxycallrecorder/databases/";

    private static final Logger LOG = LoggerFactory.getLogger(DatabaseService.class);

    /**
     * Filled on the first getInstance call and reused afterwards.
     */
    private static DatabaseService databaseService = null;

    // the DAO object we use to access the ErrorDao table
    private Dao<com.melveto.galaxycallrecorder.dao.ErrorDao, Integer> errorDao;

    public DatabaseService(Context context)
    {
        // The database_version string must parse as an integer, or construction throws
        // NumberFormatException.
        super(context, DATABASE_NAME + DATABASE_EXT, null, Integer.parseInt(context.getString(R.string.database_version)));
    }

    /**
     * The first call obtains the helper from OpenHelperManager. Later calls return that same
     * object whatever context they pass.
     */
    public static DatabaseService getInstance(Context context) {
        if (databaseService == null) {
            databaseService = OpenHelperManager.getHelper(context, DatabaseService.class);
        }

        return databaseService;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // A SQLException is only logged, so the database can open without its table.
        try {
            CreateTables(database, connectionSource);
        } catch (SQLException e) {
            LOG.error(e.getMessage());
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVer, int newVer) {
        try {
            // The table is dropped whatever the old and new versions are, and onCreate then
            // recreates it empty.
            DropTables(database, connectionSource);
        } catch (SQLException e) {
            LOG.error(e.getMessage());
        }
        onCreate(database, connectionSource);
    }

    private void CreateTables(SQLiteDatabase database, ConnectionSource connectionSource) throws SQLException
    {
        TableUtils.createTable(connectionSource, ErrorDao.class);
    }

    private void DropTables(SQLiteDatabase database, ConnectionSource connectionSource) throws SQLException
    {
        // true tells TableUtils to ignore errors such as the table not existing.
        TableUtils.dropTable(connectionSource, ErrorDao.class, true);
    }

    /**
     * Empties the error log by dropping and recreating the table on the open database. Failures
     * are logged and not thrown.
     */
    public void RecreateDatabase()
    {
        try {
            DropTables(getReadableDatabase(), getConnectionSource());
            CreateTables(getReadableDatabase(), getConnectionSource());
        } catch (SQLException e) {
            LOG.error(e.getMessage());
        }
    }

    public Dao<com.melveto.galaxycallrecorder.dao.ErrorDao, Integer> getErrorDao() throws SQLException {
        if (errorDao == null) {
            // Created once per helper and then reused.
            errorDao = getDao(com.melveto.galaxycallrecorder.dao.ErrorDao.class);
        }
        return errorDao;
    }

    /**
     * ID is also returned aliased as _Id because Android cursor adapters need an _id column, and
     * SQLite matches column names regardless of case. The query reads "select ID as _Id, ID,
     * ErrorId, Message, ErrorClassName, StackTrace from ErrorDao", and the caller owns the
     * returned cursor.
     */
    public Cursor getErrorsCursor() throws SQLException {
        StringBuilder builder = new StringBuilder();
        builder.append("select ");
        builder.append("ID");
        builder.append(" as _Id, ");
        builder.append("ID, ");
        builder.append("ErrorId, ");
        builder.append("Message, ");
        builder.append("ErrorClassName, ");
        builder.append("StackTrace");
        builder.append(" from ");
        builder.append("ErrorDao");

        return getReadableDatabase().rawQuery(builder.toString(),null);
    }
}
