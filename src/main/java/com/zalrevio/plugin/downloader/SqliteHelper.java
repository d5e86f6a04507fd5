/*
 * Applies a batch of database changes described by a JSON document to a named SQLite database.
 * readJson parses the stream and walks its "result" array, building and running one INSERT,
 * DELETE, REPLACE or UPDATE per entry. Row values are bound as parameters through appendRows and
 * optValue, while table names, conflict clauses and conditions go into the SQL text as given. In
 * compatible mode filterColumns drops keys that are not columns of the target table, using
 * per-table column lists cached in a static map until clearCompatibleCache empties it.
 */
package com.zalrevio.plugin.downloader;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrevio.core.utils.DBOpenHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

public class SqliteHelper {

    private static ConcurrentHashMap<String, List<String>> tableCache = new ConcurrentHashMap<>();

    /**
     * Call after a table's schema changes, so filterColumns rereads column lists instead of using
     * cached ones.
     */
    public static void clearCompatibleCache() {
        tableCache.clear();
    }

    /**
     * Synchronized on the class, so only one batch runs at a time across threads. Any failure,
     * including an empty result array, is rethrown wrapped in RuntimeException; with trans true
     * the transaction then ends without being marked successful, so nothing from the batch is
     * committed.
     */
    public synchronized static void readJson(String db, InputStream inputStream, boolean compatible, boolean trans) throws RuntimeException {
        SQLiteDatabase mDb = DBOpenHelper.getInstance().open(db);
        if (trans) {
            mDb.beginTransactionNonExclusive();
        }
        InputStreamReader reader = null;
        // 从流中读取json为json对象
        try {
            // 使用InputStreamReader读取输入流
            reader = new InputStreamReader(inputStream);
            JsonElement jsonElement = JsonParser.parseReader(reader);
            // 读取文件内容并解析转换为json对象
            JsonObject dataObject = jsonElement.getAsJsonObject();
            // 表中的行
            JsonArray rows;
            // 数据json数组 成员对象[operation,table,rows]
            JsonArray data = dataObject.getAsJsonArray("result");
            if (data == null || data.size() == 0) {
                throw new RuntimeException("result为空");
            }
            for (int i = 0; i < data.size(); i++) {
                JsonObject itemObj = data.get(i).getAsJsonObject();
                String operation = itemObj.get("operation").getAsString();
                String table = itemObj.get("table").getAsString();
                // An operation value matching no case is skipped without error.
                switch (operation) {
                    // 插入数据
                    case "insert":
                        // Optional conflict clause; for example "IGNORE" makes each row run as
                        // INSERT OR IGNORE.
                        String strOnConflict = optStringItem(itemObj, "onconflict");
                        //表中多行
                        rows = itemObj.get("rows").getAsJsonArray();
                        for (int row = 0; row < rows.size(); row++) {
                            // A new builder is needed for each row because appendRows appends to
                            // it, and rows may carry different keys, so each compiles its own
                            // statement.
                            StringBuilder sql = new StringBuilder("INSERT");
                            if (!TextUtils.isEmpty(strOnConflict)) {
                                sql.append(" OR ").append(strOnConflict);
                            }
                            // 每一行执行一条 insert into table(a,b,c) values(?,?,?)
                            SQLiteStatement statement = appendRows(compatible, mDb, sql, table, rows, row);
                            // executeInsert returns the new row id, or -1 when no row was
                            // inserted, such as a row skipped by OR IGNORE.
                            long count = statement.executeInsert();
                            statement.close();
                            Timber.d("insert result: %s", count);
                        }
                        break;
                    // 删除数据
                    case "delete":
                        // Without a condition every row of the table is deleted.
                        StringBuilder sql = new StringBuilder("DELETE FROM ");
                        sql.append(table);
                        String strCondition = optStringItem(itemObj, "condition");
                        if (!TextUtils.isEmpty(strCondition)) {
                            sql.append(" WHERE ");
                            sql.append(strCondition);
                        }
                        Timber.d("sql: %s", sql);
                        SQLiteStatement deleteStatement = mDb.compileStatement(sql.toString());
                        int deleteCount = deleteStatement.executeUpdateDelete();
                        deleteStatement.close();
                        Timber.d("delete result: %s", deleteCount);
                        break;
                    // 允许冲突时，覆盖插入
                    case "replace_insert":
                        //表中多行
                        rows = itemObj.get("rows").getAsJsonArray();
                        for (int row = 0; row < rows.size(); row++) {
                            // REPLACE removes any existing row that conflicts on a unique key
                            // before inserting; no onconflict option is read for this case.
                            SQLiteStatement statement = appendRows(compatible, mDb, new StringBuilder("REPLACE"), table, rows, row);
                            statement.execute();
                            statement.close();
                            Timber.d("replace_insert");
                        }
                        break;
                    // 更新
                    case "update":
                        String strOnConflict2 = optStringItem(itemObj, "onconflict");
                        String strCondition2 = optStringItem(itemObj, "condition");
                        // The set object is required; a missing key throws and aborts the whole
                        // batch.
                        JsonObject setObj = itemObj.get("set").getAsJsonObject();
                        StringBuilder sql2 = new StringBuilder("UPDATE");
                        if (!TextUtils.isEmpty(strOnConflict2)) {
                            sql2.append(" OR ").append(strOnConflict2);
                        }
                        sql2.append(" ").append(table).append(" SET ");
                        //循环设置值
                        Collection<String> columns = filterColumns(mDb, table, setObj.keySet(), compatible);
                        List<String> values = new ArrayList<>();
                        for (String key : columns) {
                            String value = optValue(setObj.get(key));
                            // Each column gets a ? placeholder so its value is bound rather than
                            // written into the SQL text.
                            sql2.append(" '").append(key).append("' = ?,");
                            values.add(value);
                        }
                        // Removes the trailing comma, so keys a and b give "SET  'a' = ?, 'b' =
                        // ?". An empty set object leaves no comma, and deleteCharAt(-1) throws.
                        sql2.deleteCharAt(sql2.lastIndexOf(","));
                        if (!TextUtils.isEmpty(strCondition2)) {
                            sql2.append(" WHERE ").append(strCondition2);
                        }
                        Timber.d("sql: %s", sql2);
                        SQLiteStatement statement = mDb.compileStatement(sql2.toString());
                        //安卓这里，index 从1开始
                        for (int j = 0; j < values.size(); j++) {
                            // Values are strings or null, so a null binds as SQL NULL and
                            // everything else binds as text, leaving any numeric conversion to the
                            // column's affinity.
                            DatabaseUtils.bindObjectToProgram(statement, j + 1, values.get(j));
                        }
                        int updateCount = statement.executeUpdateDelete();
                        statement.close();
                        Timber.d("update result: %s", updateCount);
                        break;
                }
            }
            if (trans) {
                mDb.setTransactionSuccessful();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (trans) {
                mDb.endTransaction();
            }
            // Runs on both success and failure, so the database and reader are closed after every
            // call.
            DBOpenHelper.getInstance().close(db);
            TransferRunnable.close(reader);
        }
    }

    /**
     * Appends " INTO table (columns) VALUES (?,...)" to the caller's prefix, compiles it and binds
     * the row's values, returning an open statement the caller must close. For example, prefix
     * INSERT and row {"id":1,"name":null} give INSERT INTO t ( 'id', 'name') VALUES (?,?) bound to
     * "1" and NULL.
     */
    private static SQLiteStatement appendRows(boolean compatible, SQLiteDatabase mDb, StringBuilder sql, String table, JsonArray rows, int row) {
        List<String> values = new ArrayList<>();
        sql.append(" INTO ")
                .append(table).append(" (");
        //parse column and value between json
        JsonObject rowObjects = rows.get(row).getAsJsonObject();
        Collection<String> columns = filterColumns(mDb, table, rowObjects.keySet(), compatible);
        for (String key : columns) {
            sql.append(" '").append(key).append("',");
        }
        sql.deleteCharAt(sql.lastIndexOf(","));
        sql.append(") VALUES (");
        // This loop walks the same collection as the column loop, so placeholders and bound values
        // stay in column order.
        for (String key : columns) {
            sql.append("?,");
            String value = optValue(rowObjects.get(key));
            values.add(value);
        }
        sql.deleteCharAt(sql.lastIndexOf(","));
        sql.append(")");
        SQLiteStatement statement = mDb.compileStatement(sql.toString());
        //安卓这里，insert参数 index 从1开始
        for (int j = 0; j < values.size(); j++) {
            DatabaseUtils.bindObjectToProgram(statement, j + 1, values.get(j));
        }
        Timber.d("sql: %s %s", sql, values.toString());
        return statement;
    }

    /**
     * JSON null becomes SQL NULL and any primitive is bound by its string form; getAsString throws
     * for a JSON object.
     */
    private static String optValue(JsonElement element) {
        String value;
        if (element.isJsonNull()) {
            value = null;
        } else {
            value = element.getAsString();
        }
        return value;
    }

    /**
     * Returns null only when the key is absent, so optional fields can be tested with
     * TextUtils.isEmpty; a key present with JSON null makes getAsString throw.
     */
    private static String optStringItem(JsonObject jsonObject, String key) {
        String strValue = null;
        JsonElement optElement = jsonObject.get(key);
        if (optElement != null) {
            strValue = optElement.getAsString();
        }
        return strValue;
    }

    // 兼容模式下只保留表中实际存在的列
    private static Collection<String> filterColumns(SQLiteDatabase database, String tableName, Collection<String> columns, boolean compatible) {
        // Outside compatible mode every key passes through, so a key that is not a column makes
        // the statement fail to compile.
        if (compatible) {
            List<String> finalColumns = new ArrayList<>();

            List<String> tableColumns = tableCache.get(tableName);
            if (tableColumns == null) {
                tableColumns = new ArrayList<>();
                Cursor cursor = null;
                try {
                    String query = "PRAGMA table_info(" + tableName + ")";
                    cursor = database.rawQuery(query, null);
                    if (cursor == null || !cursor.moveToFirst()) {
                        return columns;
                    }
                    do {
                        String name;
                        if (!TextUtils.isEmpty(name = cursor.getString(cursor.getColumnIndex("name")))) {
                            // Table names and keys are both lower-cased before comparing, so "Id"
                            // matches a column declared as "id".
                            tableColumns.add(name.toLowerCase());
                        }
                    } while (cursor.moveToNext());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                tableCache.put(tableName, tableColumns);
            }

            for (String key : columns) {
                if (tableColumns.contains(key.toLowerCase())) {
                    finalColumns.add(key);
                }
            }

            // If no key matches, the unfiltered keys are returned rather than an empty list. With
            // columns id and name, keys Id and extra give [Id], while keys x and y give [x, y].
            if (finalColumns.size() > 0) {
                return finalColumns;
            }
        }
        return columns;
    }
}
