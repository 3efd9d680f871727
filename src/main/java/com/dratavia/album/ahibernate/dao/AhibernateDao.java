/*
 * Maps annotated entity classes to SQLite rows by reflection. TableUtils supplies the table name,
 * the column fields and the id field. This DAO turns an entity's fields into ContentValues for
 * writes, or into a column-to-value map for example queries, and turns Cursor rows back into new
 * instances for reads. Every where map goes through buildWhere, which binds the values as
 * arguments. Reading rows needs a no-argument constructor on the entity class.
 */
package com.dratavia.album.ahibernate.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dratavia.album.ahibernate.annotation.Id;
import com.dratavia.album.ahibernate.table.TableUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 对注解实体的增删改查. where 条件为 列名 -> 值, 各条件以 AND 相连, 值为 null 时匹配 NULL;
 * 空条件匹配所有行.
 */
public class AhibernateDao<T> {

    /**
     * Database handle supplied by the caller; this class neither opens nor closes it.
     */
    private final SQLiteDatabase mDb;

    public AhibernateDao(SQLiteDatabase db) {
        mDb = db;
    }

    /**
     * 插入实体中不为 null 的列, 返回新行的 id (rowid), 失败时为 -1. 实体的 id 字段不会被回写.
     */
    public int insert(T entity) {
        // With withId true, a set id is written into the row, while a null id is left out so
        // SQLite assigns one. The long rowid is narrowed to int.
        return (int) mDb.insert(TableUtils.getTableName(entity.getClass()), null, toValues(entity, true));
    }

    public List<T> queryList(Class<T> clazz, Map<String, String> where) {
        return query(clazz, where, null);
    }

    /**
     * 按 orderColumn 升序
     */
    public List<T> queryList(Class<T> clazz, Map<String, String> where, String orderColumn) {
        return query(clazz, where, orderColumn);
    }

    /**
     * desc 为 true 时按 orderColumn 降序, 否则升序.
     */
    public List<T> queryList(Class<T> clazz, Map<String, String> where, String orderColumn, boolean desc) {
        // For example, orderColumn "date" with desc true gives the ORDER BY clause "date DESC".
        return query(clazz, where, orderColumn + (desc ? " DESC" : " ASC"));
    }

    /**
     * 以实体中所有不为 null 的列(包括 id)作为条件查询.
     */
    @SuppressWarnings("unchecked")
    public List<T> queryList(T example) {
        // An example entity with only name "a" set gives the where map {name: "a"}; with nothing
        // set the map is empty and every row is returned.
        return query((Class<T>) example.getClass(), toWhere(example), null);
    }

    /**
     * 把实体中不为 null 的列(id 除外)写入满足 where 的行.
     */
    public void update(T entity, Map<String, String> where) {
        ContentValues values = toValues(entity, false);
        // SQLiteDatabase rejects an update with empty values, so nothing is sent when no non-id
        // column is set.
        if (values.size() == 0) {
            return;
        }
        // Filled by buildWhere with the bound values, in the same order as the ? marks.
        List<String> args = new ArrayList<String>();
        mDb.update(TableUtils.getTableName(entity.getClass()), values, buildWhere(where, args),
                args.toArray(new String[args.size()]));
    }

    /**
     * 按 id 更新; id 为 null 时不做任何事.
     */
    public void update(T entity) {
        // A null map means the class has no @Id field or the entity's id is null.
        Map<String, String> where = idWhere(entity);
        if (where != null) {
            update(entity, where);
        }
    }

    public void delete(Class<T> clazz, Map<String, String> where) {
        List<String> args = new ArrayList<String>();
        mDb.delete(TableUtils.getTableName(clazz), buildWhere(where, args), args.toArray(new String[args.size()]));
    }

    /**
     * 按 id 删除; id 为 null 时不做任何事.
     */
    @SuppressWarnings("unchecked")
    public void delete(T entity) {
        Map<String, String> where = idWhere(entity);
        if (where != null) {
            delete((Class<T>) entity.getClass(), where);
        }
    }

    /**
     * Builds one new instance per row and copies each mapped column that is present and not NULL.
     * Fields whose column is absent or NULL keep whatever value the constructor gave them.
     */
    private ArrayList<T> query(Class<T> clazz, Map<String, String> where, String orderBy) {
        ArrayList<T> list = new ArrayList<T>();
        List<String> args = new ArrayList<String>();
        List<Field> fields = TableUtils.getColumnFields(clazz);
        Cursor cursor = mDb.query(TableUtils.getTableName(clazz), null, buildWhere(where, args),
                args.toArray(new String[args.size()]), null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                // Needs an accessible no-argument constructor. A failure here or in field.set is
                // rethrown as a RuntimeException naming the class.
                T entity = clazz.getDeclaredConstructor().newInstance();
                for (Field field : fields) {
                    // -1 when the result set has no such column; the check below skips that field.
                    int index = cursor.getColumnIndex(TableUtils.getColumnName(field));
                    if (index >= 0 && !cursor.isNull(index)) {
                        field.set(entity, readValue(cursor, index, field.getType()));
                    }
                }
                list.add(entity);
            }
        } catch (Exception e) {
            throw new RuntimeException("cannot read " + clazz.getName(), e);
        } finally {
            // Closed in finally, so the cursor is released even when a row cannot be read.
            cursor.close();
        }
        return list;
    }

    /**
     * Integer and Long fields, boxed or primitive, are read as numbers; every other field type is
     * read as a String.
     */
    private static Object readValue(Cursor cursor, int index, Class<?> type) {
        if (type == Integer.class || type == int.class) {
            return cursor.getInt(index);
        } else if (type == Long.class || type == long.class) {
            return cursor.getLong(index);
        }
        return cursor.getString(index);
    }

    /**
     * 各列以 "列 = ?" 或 "列 IS NULL" AND 相连, 值依次加入 args; 条件为空时返回 null.
     */
    private static String buildWhere(Map<String, String> where, List<String> args) {
        // Returning null makes SQLiteDatabase use no WHERE clause, so a null or empty map matches
        // all rows.
        if (where == null || where.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Keys go into the SQL text as given, and only the values are bound. For example, {name:
        // "a", age: null} gives "name = ? AND age IS NULL" with args ["a"]; clauses follow the
        // map's iteration order.
        for (Map.Entry<String, String> entry : where.entrySet()) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            if (entry.getValue() == null) {
                sb.append(entry.getKey()).append(" IS NULL");
            } else {
                sb.append(entry.getKey()).append(" = ?");
                args.add(entry.getValue());
            }
        }
        return sb.toString();
    }

    /**
     * 实体中不为 null 的列; withId 为 false 时不含 id 列.
     */
    private static ContentValues toValues(Object entity, boolean withId) {
        ContentValues values = new ContentValues();
        for (Field field : TableUtils.getColumnFields(entity.getClass())) {
            if (!withId && field.isAnnotationPresent(Id.class)) {
                continue;
            }
            Object value = getValue(field, entity);
            String column = TableUtils.getColumnName(field);
            // Integer and Long keep their numeric type. Any other non-null value is stored as its
            // toString text, and a null value adds no column.
            if (value instanceof Integer) {
                values.put(column, (Integer) value);
            } else if (value instanceof Long) {
                values.put(column, (Long) value);
            } else if (value != null) {
                values.put(column, value.toString());
            }
        }
        return values;
    }

    private static Map<String, String> toWhere(Object entity) {
        // Unlike update's values, this map includes the id column; every value is bound in its
        // string form.
        Map<String, String> where = new HashMap<String, String>();
        for (Field field : TableUtils.getColumnFields(entity.getClass())) {
            Object value = getValue(field, entity);
            if (value != null) {
                where.put(TableUtils.getColumnName(field), value.toString());
            }
        }
        return where;
    }

    /**
     * {id 列: id 值}; 没有 id 字段或 id 为 null 时返回 null.
     */
    private static Map<String, String> idWhere(Object entity) {
        // Uses the first @Id field in the list getColumnFields returns.
        Field idField = TableUtils.getIdField(entity.getClass());
        Object id = idField == null ? null : getValue(idField, entity);
        if (id == null) {
            return null;
        }
        Map<String, String> where = new HashMap<String, String>();
        where.put(TableUtils.getColumnName(idField), id.toString());
        return where;
    }

    /**
     * Fields come from TableUtils.getColumnFields, which makes them accessible. An
     * IllegalAccessException is rethrown unchecked.
     */
    private static Object getValue(Field field, Object entity) {
        try {
            return field.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
