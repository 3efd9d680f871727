/*
 * Derives the SQLite schema from the @Table, @Id and @Column annotations. The table name comes
 * from the class, the columns from annotated non-static fields in declaration order, and each
 * column type from its field type. AhibernateDao uses the same getTableName, getColumnFields and
 * getColumnName, so tables created here and reads and writes there agree on names.
 */
package com.dratavia.album.ahibernate.table;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dratavia.album.ahibernate.annotation.Column;
import com.dratavia.album.ahibernate.annotation.Id;
import com.dratavia.album.ahibernate.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 根据 @Table/@Id/@Column 注解建表、删表、清表. 映射的字段类型为 String, Integer/int, Long/long.
 */
public class TableUtils {

    /**
     * 为每个类建表, 返回建表语句的条数.
     */
    public static int createTable(SQLiteDatabase db, boolean ifNotExists, Class<?>... classes) {
        // Counts the statements run. An exception from execSQL ends the loop and propagates, so
        // earlier classes stay created.
        int count = 0;
        for (Class<?> clazz : classes) {
            StringBuilder sql = new StringBuilder("CREATE TABLE ");
            if (ifNotExists) {
                sql.append("IF NOT EXISTS ");
            }
            sql.append(getTableName(clazz)).append(" (");
            List<Field> fields = getColumnFields(clazz);
            for (int i = 0; i < fields.size(); i++) {
                Field field = fields.get(i);
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(getColumnName(field)).append(' ').append(getColumnType(field));
                Id id = field.getAnnotation(Id.class);
                if (id != null) {
                    sql.append(" PRIMARY KEY");
                    if (id.autoGenerate()) {
                        sql.append(" AUTOINCREMENT");
                    }
                }
            }
            sql.append(')');
            db.execSQL(sql.toString());
            count++;
        }
        return count;
    }

    public static int dropTable(SQLiteDatabase db, Class<?>... classes) {
        for (Class<?> clazz : classes) {
            db.execSQL("DROP TABLE IF EXISTS " + getTableName(clazz));
        }
        // Returns the number of classes given, not a count of tables that existed.
        return classes.length;
    }

    /**
     * 删除表中所有行; 表尚未创建时没有可删的内容.
     */
    public static void clearTable(SQLiteDatabase db, Class<?> clazz) {
        try {
            db.delete(getTableName(clazz), null, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * @Table 的 name, 没有时为小写的类名.
     */
    public static String getTableName(Class<?> clazz) {
        Table table = clazz.getAnnotation(Table.class);
        if (table != null && table.name().length() > 0) {
            return table.name();
        }
        // Locale.US keeps the lowercasing independent of the device locale.
        return clazz.getSimpleName().toLowerCase(Locale.US);
    }

    /**
     * 带 @Id 或 @Column 的字段(已设为可访问), 按声明顺序.
     */
    public static List<Field> getColumnFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : clazz.getDeclaredFields()) {
            // Static fields are skipped even when annotated.
            if (!Modifier.isStatic(field.getModifiers())
                    && (field.isAnnotationPresent(Id.class) || field.isAnnotationPresent(Column.class))) {
                // Set accessible here so the DAO can read and write private fields.
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * 注解中的 name, 没有时为字段名.
     */
    public static String getColumnName(Field field) {
        Id id = field.getAnnotation(Id.class);
        // @Id wins when a field carries both annotations. A field with neither annotation would
        // fail on the @Column lookup, so pass fields from getColumnFields.
        String name = id != null ? id.name() : field.getAnnotation(Column.class).name();
        return name.length() > 0 ? name : field.getName();
    }

    /**
     * 带 @Id 的字段, 没有时为 null.
     */
    public static Field getIdField(Class<?> clazz) {
        for (Field field : getColumnFields(clazz)) {
            if (field.isAnnotationPresent(Id.class)) {
                return field;
            }
        }
        return null;
    }

    private static String getColumnType(Field field) {
        Class<?> type = field.getType();
        // Only these integral types map to INTEGER; every other type, such as boolean or double,
        // becomes TEXT.
        if (type == Integer.class || type == int.class || type == Long.class || type == long.class) {
            return "INTEGER";
        }
        return "TEXT";
    }
}
