/*
 * Tests whether a table has a named column by querying at most one row and looking the name up
 * among the cursor's columns, so the table need not hold rows.
 */
package com.ralrilio.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseHelper {

    public static boolean hasTableColumnInDatabase(SQLiteDatabase dbToCheck, String tableName, String columnName) {
        boolean columnExists = false;
        Cursor cursor = null;
        try {
            final String query = "SELECT * FROM " + tableName + " LIMIT 1";
            cursor = dbToCheck.rawQuery(query, null);
            columnExists = cursor.getColumnIndex(columnName) != -1;
        } catch (Exception exception) {
            Logger.error(exception.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return columnExists;
    }

}
