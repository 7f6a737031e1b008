/*
 * Maps a model class to a SQLite table by reflection. The constructor finds the model class from
 * the subclass's type argument, getFields caches the storable fields, and toValues and fromCursor
 * convert between a model and a row through them. where turns a field-to-value map into a
 * parameterized WHERE clause for the query and delete methods. The static saveOrUpdateDBModel and
 * deleteDBModel build a throwaway helper from the registry that registerDB fills.
 */
package com.obtazo.library.abs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obtazo.library.interfaces.NotDBValue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One table of the app's database (named by AbsApplication.getDB_NAME()) holding models of type T.
 * The columns are the model's fields of plain types (String, numbers, booleans) down to
 * AbsDBModel, except static ones and those marked {@link NotDBValue}. The key column is
 * getIdName(): a field of that name, or else a column of its own holding getId().
 * The table is made when the helper first opens the database. All values go as parameters.
 */
public abstract class AbsDbHelper<T extends AbsDBModel> extends SQLiteOpenHelper {

    /**
     * Every helper opens the same database file with this version, so onCreate runs only for the
     * helper that opens the file first.
     */
    private static final int DB_VERSION = 1;
    /**
     * Model class to helper class, for the static save and delete.
     */
    private static final Map<Class<?>, Class<?>> helpers = new HashMap<Class<?>, Class<?>>();

    private final Class<T> modelClass;
    private final String tableSuffix;
    /**
     * Built on first use by getFields and kept for the helper's life.
     */
    private Map<String, Field> fields;

    public AbsDbHelper() {
        this(null);
    }

    /**
     * @param tableName appended to getTabName(), to keep rows apart per user or version
     */
    public AbsDbHelper(String tableName) {
        // AbsApplication.getInstance() must already return the application here, since both the
        // context and the database name are read from it.
        super(AbsApplication.getInstance(), AbsApplication.getInstance().getDB_NAME(), null, DB_VERSION);
        this.tableSuffix = tableName;
        // findModelClass may fall back to the registry, so a helper whose class carries no type
        // argument must be registered before it is constructed.
        this.modelClass = findModelClass();
    }

    public static void registerDB(Class<? extends AbsDBModel> c, Class<? extends AbsDbHelper<?>> cls) {
        synchronized (helpers) {
            helpers.put(c, cls);
        }
    }

    /**
     * Saves or updates a model with the helper registered for its class.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean saveOrUpdateDBModel(AbsDBModel model, boolean needTransaction) {
        AbsDbHelper helper = newHelper(model);
        if (helper == null) {
            return false;
        }
        try {
            return helper.saveOrUpdate(model, needTransaction);
        } finally {
            // Each call opens and closes its own helper, so no database is left open between
            // static calls.
            helper.close();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean deleteDBModel(AbsDBModel model) {
        AbsDbHelper helper = newHelper(model);
        if (helper == null) {
            return false;
        }
        try {
            return helper.delete(model);
        } finally {
            helper.close();
        }
    }

    private static AbsDbHelper<?> newHelper(AbsDBModel model) {
        Class<?> cls;
        synchronized (helpers) {
            // Looked up by the model's exact runtime class; a subclass of a registered model class
            // finds nothing, and the caller gets false.
            cls = model == null ? null : helpers.get(model.getClass());
        }
        if (cls == null) {
            return null;
        }
        try {
            // The helper class needs a no-argument constructor, which may be private because
            // setAccessible lifts that. Any failure becomes an IllegalStateException carrying the
            // cause.
            Constructor<?> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return (AbsDbHelper<?>) c.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + cls.getName(), e);
        }
    }

    /**
     * The table name; the model's class name unless overridden.
     */
    protected String getTabName() {
        return modelClass.getSimpleName();
    }

    protected String getIdName() {
        return "_id";
    }

    /**
     * ORDER BY of the queries, none unless overridden.
     */
    protected String getDefaultOrderBy() {
        return null;
    }

    /**
     * Whether the key is an INTEGER given by the database to a model saved without id.
     */
    protected boolean needAutoincrement() {
        return false;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // onCreate fires only when the database file is new, so tables for helpers opened later
        // are created here on every open; CREATE TABLE IF NOT EXISTS makes the repeat harmless. A
        // read-only database cannot take the statement.
        if (!db.isReadOnly()) {
            createTable(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void createTable(SQLiteDatabase db) {
        // Example: with fields String name and int age, a key "_id" that is not a field, and no
        // autoincrement, this builds CREATE TABLE IF NOT EXISTS "User" ("_id" TEXT PRIMARY KEY,
        // "name" TEXT, "age" INTEGER).
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(q(getTable())).append(" (");
        String idName = getIdName();
        // A key with no field of its own is typed TEXT, since its value comes from getId().
        String idType = needAutoincrement() ? "INTEGER PRIMARY KEY AUTOINCREMENT"
                : columnType(getFields().containsKey(idName) ? getFields().get(idName).getType() : String.class)
                + " PRIMARY KEY";
        sql.append(q(idName)).append(' ').append(idType);
        for (Map.Entry<String, Field> e : getFields().entrySet()) {
            // The key column was already written first, so it is skipped here to avoid a duplicate
            // column.
            if (!e.getKey().equals(idName)) {
                sql.append(", ").append(q(e.getKey())).append(' ').append(columnType(e.getValue().getType()));
            }
        }
        db.execSQL(sql.append(')').toString());
    }

    /**
     * Stores the model, over the row of the same id when there is one.
     */
    public long save(T model, boolean needTransaction) {
        SQLiteDatabase db = getWritableDatabase();
        if (needTransaction) {
            // With needTransaction false the call runs inside whatever transaction the caller
            // already holds on the helper's database, as saveOrUpdate(List) relies on.
            db.beginTransaction();
        }
        try {
            long row = insert(db, model);
            if (needTransaction) {
                db.setTransactionSuccessful();
            }
            return row;
        } finally {
            if (needTransaction) {
                db.endTransaction();
            }
        }
    }

    private long insert(SQLiteDatabase db, T model) {
        ContentValues values = toValues(model);
        String idKey = q(getIdName());
        // With autoincrement, an empty-string id is dropped so that SQLite picks the key instead
        // of storing "".
        if (needAutoincrement() && values.get(idKey) != null && values.getAsString(idKey).length() == 0) {
            values.remove(idKey);
        }
        // CONFLICT_REPLACE deletes any row holding the same key before inserting, so a duplicate
        // id overwrites instead of failing. The result is the new rowid, or -1 on failure.
        long row = db.insertWithOnConflict(q(getTable()), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // SQLite chose the key, and with an INTEGER PRIMARY KEY the rowid is that key, so it is
        // written back into the model: row 7 sets the id to "7".
        if (row != -1 && needAutoincrement() && values.get(idKey) == null) {
            setIdValue(model, String.valueOf(row));
        }
        return row;
    }

    public boolean update(T model, boolean needTransaction) {
        SQLiteDatabase db = getWritableDatabase();
        if (needTransaction) {
            db.beginTransaction();
        }
        try {
            // Matches on the key column only; the result is true when at least one row changed, so
            // an id with no row gives false and inserts nothing.
            boolean ok = db.update(q(getTable()), toValues(model), q(getIdName()) + " = ?",
                    new String[]{getIdValue(model)}) > 0;
            if (needTransaction) {
                db.setTransactionSuccessful();
            }
            return ok;
        } finally {
            if (needTransaction) {
                db.endTransaction();
            }
        }
    }

    /**
     * Sets one column of every row.
     */
    public int update(String column, String value) {
        ContentValues values = new ContentValues();
        values.put(q(column), value);
        return getWritableDatabase().update(q(getTable()), values, null, null);
    }

    /**
     * Updates the row of the model's id, or saves it when there is none.
     */
    public boolean saveOrUpdate(T model, boolean needTransaction) {
        String id = getIdValue(model);
        // A null or empty id, or one with no row yet, goes to save; any other id costs one extra
        // query before the update.
        if (id != null && id.length() > 0 && queryOne(id) != null) {
            return update(model, needTransaction);
        }
        return save(model, needTransaction) != -1;
    }

    public boolean saveOrUpdate(List<T> models, boolean needTransaction) {
        // getWritableDatabase hands back the helper's one open database, so the per-model calls
        // below, made with needTransaction false, all run inside this transaction.
        SQLiteDatabase db = getWritableDatabase();
        if (needTransaction) {
            db.beginTransaction();
        }
        try {
            boolean ok = true;
            for (T model : models) {
                // Keeps going after a failed model; the result is false if any model failed, and
                // the transaction still commits the models that succeeded.
                ok &= saveOrUpdate(model, false);
            }
            if (needTransaction) {
                db.setTransactionSuccessful();
            }
            return ok;
        } finally {
            if (needTransaction) {
                db.endTransaction();
            }
        }
    }

    public boolean delete(T model) {
        return getWritableDatabase().delete(q(getTable()), q(getIdName()) + " = ?",
                new String[]{getIdValue(model)}) > 0;
    }

    /**
     * Deletes the rows whose columns equal the map's values; returns how many.
     */
    public int delete(Map<String, Object> byWhereFields) {
        List<String> args = new ArrayList<String>();
        // A null or empty map gives a null where, which deletes every row.
        String where = where(byWhereFields, args);
        return getWritableDatabase().delete(q(getTable()), where, args.toArray(new String[0]));
    }

    public void deleteAll() {
        getWritableDatabase().delete(q(getTable()), null, null);
    }

    public List<T> query() {
        return search(null, null, null);
    }

    /**
     * The rows whose columns equal the map's values (an array or collection value means any of
     * its values).
     */
    public List<T> query(Map<String, Object> byWhereFields) {
        return search(byWhereFields, null, null);
    }

    public List<T> query(Map<String, Object> byWhereFields, int offset, int count) {
        // SQLite reads "offset,count" as skip then take: offset 20 and count 10 give "20,10",
        // which returns rows 21 to 30.
        return search(byWhereFields, null, offset + "," + count);
    }

    public T queryOne(String id) {
        Map<String, Object> where = new HashMap<String, Object>();
        where.put(getIdName(), id);
        return queryOne(where);
    }

    public T queryOne(Map<String, Object> byWhereFields) {
        // Limit "1" fetches at most one row; when several rows match, the first in
        // getDefaultOrderBy() order wins.
        List<T> list = search(byWhereFields, null, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * As query(Map), with an ORDER BY (null: getDefaultOrderBy()) and a LIMIT ("offset,count").
     */
    public List<T> search(Map<String, Object> byWhereFields, String orderBy, String limit) {
        List<String> args = new ArrayList<String>();
        String where = where(byWhereFields, args);
        Cursor c = getWritableDatabase().query(q(getTable()), null, where, args.toArray(new String[0]),
                null, null, orderBy != null ? orderBy : getDefaultOrderBy(), limit);
        ArrayList<T> list = new ArrayList<T>();
        try {
            // Each row becomes a fresh model through fromCursor, and the cursor is closed even
            // when one row fails.
            while (c.moveToNext()) {
                list.add(fromCursor(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Builds the clause in the map's iteration order and fills args in step with its placeholders.
     * For example, {name: "a", age: [1, 2]} gives "name" = ? AND "age" IN (?,?) with args a, 1, 2.
     * A null value becomes IS NULL and adds no argument.
     */
    private String where(Map<String, Object> byWhereFields, List<String> args) {
        if (byWhereFields == null || byWhereFields.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : byWhereFields.entrySet()) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            Object v = e.getValue();
            if (v instanceof Collection) {
                // A collection becomes an array, so both kinds take the IN branch below.
                v = ((Collection<?>) v).toArray();
            }
            if (v == null) {
                sb.append(q(e.getKey())).append(" IS NULL");
            } else if (v instanceof Object[]) {
                Object[] values = (Object[]) v;
                sb.append(q(e.getKey())).append(" IN (");
                for (int i = 0; i < values.length; i++) {
                    sb.append(i == 0 ? "?" : ",?");
                    args.add(arg(values[i]));
                }
                sb.append(')');
            } else {
                sb.append(q(e.getKey())).append(" = ?");
                args.add(arg(v));
            }
        }
        return sb.toString();
    }

    /**
     * Booleans become "1" or "0", matching how toValues stores them; anything else goes through
     * String.valueOf.
     */
    private static String arg(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return String.valueOf(v);
    }

    private String getTable() {
        // A suffix "42" on table "User" gives "User_42"; a null or empty suffix leaves the bare
        // name.
        return tableSuffix == null || tableSuffix.length() == 0 ? getTabName() : getTabName() + "_" + tableSuffix;
    }

    private static String q(String name) {
        // Wraps an identifier in double quotes and doubles any quote inside it, so a"b becomes
        // "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static String columnType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        } else if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        // Every other storable type, booleans included, is stored as INTEGER.
        return "INTEGER";
    }

    private static boolean storable(Class<?> type) {
        // char and every other object type are left out; only the types listed here become
        // columns.
        return type == String.class || type.isPrimitive() && type != char.class
                || type == Integer.class || type == Long.class || type == Short.class || type == Byte.class
                || type == Boolean.class || type == Float.class || type == Double.class;
    }

    /**
     * synchronized, so first calls made at the same time build the cache only once.
     */
    private synchronized Map<String, Field> getFields() {
        if (fields == null) {
            Map<String, Field> map = new LinkedHashMap<String, Field>();
            // Walks from the model class up to, but not including, AbsDBModel. Subclass fields
            // come first, and a superclass field with the same name is skipped. Transient and
            // synthetic fields are also left out.
            for (Class<?> c = modelClass; c != null && c != AbsDBModel.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                            || f.isAnnotationPresent(NotDBValue.class) || !storable(f.getType())
                            || map.containsKey(f.getName())) {
                        continue;
                    }
                    // setAccessible lets toValues and fromCursor read and write private fields.
                    f.setAccessible(true);
                    map.put(f.getName(), f);
                }
            }
            fields = map;
        }
        return fields;
    }

    private ContentValues toValues(T model) {
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> e : getFields().entrySet()) {
                Object v = e.getValue().get(model);
                String k = q(e.getKey());
                if (v == null) {
                    values.putNull(k);
                } else if (v instanceof Boolean) {
                    values.put(k, (Boolean) v ? 1 : 0);
                } else if (v instanceof Float || v instanceof Double) {
                    values.put(k, ((Number) v).doubleValue());
                } else if (v instanceof Number) {
                    values.put(k, ((Number) v).longValue());
                } else {
                    values.put(k, v.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // When no field is named like the key, the key column is filled from getId(), and
        // fromCursor reads it back through setId.
        if (!getFields().containsKey(getIdName())) {
            values.put(q(getIdName()), model.getId());
        }
        return values;
    }

    private T fromCursor(Cursor c) {
        T model;
        try {
            // The model needs a no-argument constructor, which may be private. Any reflection
            // failure is rethrown as an IllegalStateException naming the model class.
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            model = constructor.newInstance();
            for (Map.Entry<String, Field> e : getFields().entrySet()) {
                // getColumnIndex takes the bare field name; a field with no column in the row
                // keeps the value its constructor gave it.
                int i = c.getColumnIndex(e.getKey());
                if (i >= 0) {
                    setField(model, e.getValue(), c, i);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + modelClass.getName(), e);
        }
        if (!getFields().containsKey(getIdName())) {
            int i = c.getColumnIndex(getIdName());
            if (i >= 0) {
                model.setId(c.getString(i));
            }
        }
        return model;
    }

    private static void setField(Object model, Field f, Cursor c, int i) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (c.isNull(i)) {
            // A NULL column leaves a primitive field at its constructed value, since a primitive
            // cannot hold null.
            if (!t.isPrimitive()) {
                f.set(model, null);
            }
        } else if (t == String.class) {
            f.set(model, c.getString(i));
        } else if (t == int.class || t == Integer.class) {
            f.set(model, c.getInt(i));
        } else if (t == long.class || t == Long.class) {
            f.set(model, c.getLong(i));
        } else if (t == short.class || t == Short.class) {
            f.set(model, c.getShort(i));
        } else if (t == byte.class || t == Byte.class) {
            // Cursor has no byte getter, so the int is narrowed, and values outside -128..127
            // wrap.
            f.set(model, (byte) c.getInt(i));
        } else if (t == boolean.class || t == Boolean.class) {
            // Any nonzero stored value reads as true.
            f.set(model, c.getInt(i) != 0);
        } else if (t == float.class || t == Float.class) {
            f.set(model, c.getFloat(i));
        } else if (t == double.class || t == Double.class) {
            f.set(model, c.getDouble(i));
        }
    }

    private String getIdValue(T model) {
        Field f = getFields().get(getIdName());
        if (f == null) {
            return model.getId();
        }
        try {
            Object v = f.get(model);
            // The key is turned into text, so an int key 7 gives "7" for the WHERE argument.
            return v == null ? null : String.valueOf(v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setIdValue(T model, String id) {
        Field f = getFields().get(getIdName());
        if (f == null) {
            model.setId(id);
            return;
        }
        try {
            // Only String, int and long key fields are set; a key field of any other type is left
            // unchanged.
            if (f.getType() == String.class) {
                f.set(model, id);
            } else if (f.getType() == int.class || f.getType() == Integer.class) {
                f.set(model, Integer.parseInt(id));
            } else if (f.getType() == long.class || f.getType() == Long.class) {
                f.set(model, Long.parseLong(id));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private Class<T> findModelClass() {
        // Walks up from the concrete helper: for class UserDb extends AbsDbHelper<User>, the first
        // type argument of the generic superclass is User. A type variable in that place is not a
        // Class, so the search moves on to the next superclass.
        for (Class<?> c = getClass(); c != null && c != AbsDbHelper.class; c = c.getSuperclass()) {
            Type g = c.getGenericSuperclass();
            if (g instanceof ParameterizedType) {
                Type a = ((ParameterizedType) g).getActualTypeArguments()[0];
                if (a instanceof Class && AbsDBModel.class.isAssignableFrom((Class<?>) a)) {
                    return (Class<T>) a;
                }
            }
        }
        // When no superclass names the model, the registry is searched for the entry whose helper
        // class is this one.
        synchronized (helpers) {
            for (Map.Entry<Class<?>, Class<?>> e : helpers.entrySet()) {
                if (e.getValue() == getClass()) {
                    return (Class<T>) e.getKey();
                }
            }
        }
        throw new IllegalStateException(getClass().getName() + " names no model class");
    }
}
