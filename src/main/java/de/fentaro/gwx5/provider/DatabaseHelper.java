/*
 * Builds and maintains the app's SQLite schema from the entity registry returned by
 * Entities.getInstance(): each registered ProviderEntity gets a main table, plus an item-list
 * table when it has one. When SQLiteOpenHelper calls onUpgrade, every registered table is dropped
 * and created again, so the stored rows are lost. Helpers are cached one per Context. The
 * overridden database getters retry while SQLite reports the file locked, so callers wait instead
 * of failing when there is contention. Further methods delete session or all rows, inspect a
 * table's columns, add a missing column and list table names.
 */
package de.fentaro.gwx5.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.ReportHistoryEntity;
import de.fentaro.gwx5.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Cache of helpers keyed by Context. It is created on the first getInstance call and is null
     * until then, which removeInstance allows for.
     */
    private static HashMap<Context,DatabaseHelper> instance = null;
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and
	 * onUpgrade drops and recreates every registered table.
	 */
	public static final int DATABASE_VERSION = 222;
	public static final String DATABASE_NAME = "xRM.db";

    public static synchronized DatabaseHelper getInstance(Context context)
	{
		// one instance per context
		if(instance==null)
            instance = new HashMap<Context, DatabaseHelper>();
        // The lookup uses the Context's equals and hashCode, so the same Context gets the same
        // helper back; a different Context gets its own helper over the same database file name.
        DatabaseHelper dbh = instance.get(context);
        if (dbh == null) {
            dbh = new DatabaseHelper(context);
            instance.put(context,dbh);
        }
		return dbh;
	}

    /**
     * Only removes the cached reference; this method does not close the database held by the
     * removed helper.
     */
    public static synchronized void removeInstance(Context context)
    {
        if(instance!=null)
            instance.remove(context);
    }

	private DatabaseHelper(Context context) {
		super( context, DATABASE_NAME, null, DATABASE_VERSION );
	}

    @Override
	public void onCreate(SQLiteDatabase db) {

		// Tables are created in the registry's HashSet iteration order, which is unspecified; each
		// CREATE statement stands alone, so the order does not change the result.
		for (ProviderEntity e : Entities.getInstance().getEntities()) {
		    // Main tables get an _id INTEGER PRIMARY KEY because setAsPrimary is true, so each of
		    // their unique sets becomes a UNIQUE constraint.
		    db.execSQL(createQuery(e.getTableName(), e.databaseFields, e.uniques, true));

		    if (e.hasItemListTable()) {
		        // Item-list tables get no _id column, so createQuery turns their first unique set
		        // into the table's PRIMARY KEY.
		        db.execSQL(createQuery(e.getItemListTableName(), e.getItemListTableFields(), e.getItemListTableUniques(), false));
		    }
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		XrmLogger.logger().d("Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

		for (ProviderEntity e : Entities.getInstance().getEntities()) {
			// Only tables the current registry knows are dropped; a table whose entity is no
			// longer registered stays in the file.
			db.execSQL("DROP TABLE IF EXISTS " + e.getTableName() );
			if (e.hasItemListTable()) {
				db.execSQL("DROP TABLE IF EXISTS " + e.getItemListTableName() );
			}
		}

		// Recreates the current schema on the same open database handle passed in by the
		// framework.
		onCreate(db);
	}

	public void clearTables(SQLiteDatabase db){
		this.clearTables(db, false, null, null);
	}

	/**
	 * Clears the rows of the given session from the permanent tables
	 * @param db The database
	 * @param selfGguid The session gguid
	 * @param host The session host
     */
	public void clearPermanentTables(SQLiteDatabase db, String selfGguid, String host){
		this.clearTables(db, true, selfGguid, host);
	}

	/**
	 * With permanent false, every row is deleted from each non-permanent table; with permanent
	 * true, only rows whose session gguid and host match are deleted from permanent tables. Report
	 * history is skipped in both modes. The item-list table of a matched entity is emptied
	 * completely in both modes and is not filtered by session.
	 */
	private void clearTables(SQLiteDatabase db, boolean permanent, String selfGguid, String host){

			// One transaction for all deletes: if any statement throws, endTransaction runs
			// without setTransactionSuccessful and every delete is rolled back.
			db.beginTransaction();

			try {

				for (ProviderEntity e: Entities.getInstance().getEntities()) {
					if (e.permanentTable == permanent && !(e instanceof ReportHistoryEntity)) {

                        XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "db.execSQL()" + e.getTableName());
						if (permanent) {
							// Gguid and host go in as bind arguments, so each permanent table
							// needs the two session columns named by BaseLastFiveEntity.
							db.execSQL("DELETE FROM " + e.getTableName() + " WHERE " + BaseLastFiveEntity.SESSION_GGUID + "=?  AND " + BaseLastFiveEntity.SESSION_HOST + "=?", new Object[]{selfGguid, host});
						}else{
							db.execSQL("DELETE FROM " + e.getTableName());
						}
                        XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "db.execSQL()" + e.getTableName() + " DONE");
						//clear item list tables
                        XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "db.execSQL()" + e.getTableName());
						if (e.hasItemListTable()) {
							db.execSQL("DELETE FROM " + e.getItemListTableName());
						}
                        XrmLogger.logger().v(Configuration.LOGGING_DETAILED_LOGIN_FLOW, "db.execSQL()" + e.getTableName() + " DONE");
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
	}

	/**
	 * Checks if a field exists in the table and adds if necessary
	 * @param tableName The name of the table
	 * @param databaseField The field the check for
	 */

	public void addFieldToTableIfNotExists(String tableName, DatabaseField databaseField){

		if(!isFieldExists(tableName,databaseField)){

			SQLiteDatabase db = this.getWritableDatabase();

			// ADD COLUMN has no DEFAULT here, so rows that already exist read the new column as
			// NULL.
			String query = "ALTER TABLE "+ tableName + " ADD COLUMN " + databaseField.name + " " + databaseField.getSQLiteType();
			db.execSQL(query);

		}

	}

	/**
	 * Checks if a column exists in the table
	 * @param tableName The name of the table
	 * @param databaseField the field which has to be checked
     * @return true if the column exists
     */
	public boolean isFieldExists(String tableName, DatabaseField databaseField){

		boolean columnExists = false;

		SQLiteDatabase db = this.getReadableDatabase();

		Cursor tableInfoCursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
		try {

		// Walks from the last column backwards and stops at the first name that matches ignoring
		// case; the direction only changes how soon the loop ends.
		if (tableInfoCursor.moveToLast()) {
			do {
				if(tableInfoCursor.getString(1).equalsIgnoreCase(databaseField.name)){
					columnExists=true;
					break;
				}
			} while (tableInfoCursor.moveToPrevious());
		}
		} finally {
			tableInfoCursor.close();
		}

		return columnExists;

	}

	/**
	 * Builds the CREATE TABLE text by joining names and types without quoting. For example, name
	 * t, fields a and b, uniques [{a, b}] and setAsPrimary false give "CREATE TABLE t (a <type>, b
	 * <type>, CONSTRAINT c1 PRIMARY KEY (a, b));". With setAsPrimary true the column list starts
	 * with "_id INTEGER PRIMARY KEY, " and the constraint reads "CONSTRAINT c1 UNIQUE (a, b)".
	 * Constraints are named c1, c2 and so on, by their position in uniques.
	 */
	public String createQuery(String name, DatabaseField[] fields, Set<DatabaseField>[] uniques, boolean setAsPrimary) {
        String ret = "CREATE TABLE " + name + " (" + (setAsPrimary ? "_id INTEGER PRIMARY KEY, " : "" );

        boolean firstField = true;

        for (DatabaseField field : fields) {
            if (firstField) {
                firstField = false;
            } else {
                ret += ", ";
            }
            ret += field.name + " " + field.getSQLiteType();
        }

        boolean containsUniques = false;
        String tmpString = "";

        if (uniques != null && uniques.length > 0) {
            int counter = 1;

            for (Set<DatabaseField> fieldSet : uniques) {
            	// constraints follow the field list, so they share its separator flag
            	if (firstField) {
            		firstField = false;
            	} else {
            		 tmpString += ", ";
            	}

            	// PRIMARY KEY is used only for the first set, and only when there is no _id key;
            	// every later set is UNIQUE.
            	tmpString += "CONSTRAINT c" + counter + (!setAsPrimary && counter <= 1 ? " PRIMARY KEY (" : " UNIQUE (");

                    boolean firstItem = true;
                    for (DatabaseField field : fieldSet) {
                        if (firstItem) {
                            firstItem = false;
                            // containsUniques becomes true only once a set has at least one field;
                            // if every set is empty, all the built constraint text is dropped.
                            containsUniques = true;
                        } else {
                        	tmpString += ", ";
                        }
                        tmpString += field.name;
                    }

                    tmpString += ")";
                counter++;
            }
        }

        if (containsUniques) {
        	ret += tmpString;
        }

        ret += ");";

        return ret;
    }

	/**
	 * Returns an Array of Strings which contain the table name
	 * @return ArrayList Array of Strings containing the table names
	 */
	public ArrayList<String> getDataBaseTableNames(){

		ArrayList<String> tableList=new ArrayList<String>();

		 SQLiteDatabase db = this.getReadableDatabase();
		// sqlite_master lists every table in the file, including tables that onCreate did not
		// create.
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
		try {
		if (c.moveToFirst()) {
            while ( !c.isAfterLast() ) {
            	tableList.add(c.getString( c.getColumnIndex("name")));
                c.moveToNext();
            }
        }
		} finally {
			c.close();
		}

		return tableList;

	}


    /**
     * While the database is locked, blocks until the open succeeds, retrying every 100 ms. An
     * interrupt during the wait does not end the loop. Any other failure is thrown.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;
        boolean retry=false;
        do {
            try {
                retry=false;
                db = super.getWritableDatabase();
            } catch (SQLiteDatabaseLockedException e) {
                retry=true;
                try {
                    Thread.sleep(100);
                    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "Wait for database (writable)");
                } catch (InterruptedException e1) {
                }
            }
        }
        while (retry);
        return db;
    }

    /**
     * Uses the same locked-retry loop as getWritableDatabase for the readable open: the wait has
     * no time limit and interrupts are swallowed.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = null;
        boolean retry=false;
        do {
            try {
                retry=false;
                db = super.getReadableDatabase();
            } catch (SQLiteDatabaseLockedException e) {
                retry=true;
                try {
                    Thread.sleep(100);
                    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "Wait for database (readable)");
                } catch (InterruptedException e1) {
                }
            }
        }
        while (retry);
        return db;
    }

}
