// Stand-in for ActiveAndroid's Model (com.activeandroid, not served): a row of its @Table, kept through
// Android's SQLite (see ActiveAndroid); save inserts a new row or updates the saved one.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

public abstract class Model {
    private Long mId;

    public final Long getId() {
        return mId;
    }

    public final Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : ActiveAndroid.columns(getClass())) {
                Object value = field.get(this);
                String name = field.getAnnotation(Column.class).name();
                // Any value that is not a Boolean or Number is stored as its toString text in this
                // stub, a Model too, where ActiveAndroid stores a Model field as that row's id.
                if (value == null) values.putNull(name);
                else if (value instanceof Boolean) values.put(name, (Boolean) value ? 1 : 0);
                else if (value instanceof Double || value instanceof Float) values.put(name, ((Number) value).doubleValue());
                else if (value instanceof Number) values.put(name, ((Number) value).longValue());
                else values.put(name, value.toString());
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        String table = ActiveAndroid.tableName(getClass());
        if (mId == null) {
            mId = ActiveAndroid.database(getClass()).insert(table, null, values);
        } else {
            ActiveAndroid.database(getClass()).update(table, values, "Id = ?", new String[]{mId.toString()});
        }
        return mId;
    }

    public final void delete() {
        ActiveAndroid.database(getClass()).delete(ActiveAndroid.tableName(getClass()), "Id = ?", new String[]{String.valueOf(mId)});
    }

    /** Fills this model from the cursor's current row. */
    public final void loadFromCursor(Cursor cursor) throws IllegalAccessException {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        // Only String, number and boolean fields are read back here; ActiveAndroid also fills a
        // Model field by loading the row its id names.
        for (Field field : ActiveAndroid.columns(getClass())) {
            int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
            Class<?> t = field.getType();
            if (cursor.isNull(index)) {
                if (!t.isPrimitive()) field.set(this, null);
            } else if (t == String.class) field.set(this, cursor.getString(index));
            else if (t == long.class || t == Long.class) field.set(this, cursor.getLong(index));
            else if (t == int.class || t == Integer.class) field.set(this, cursor.getInt(index));
            else if (t == double.class || t == Double.class) field.set(this, cursor.getDouble(index));
            else if (t == float.class || t == Float.class) field.set(this, cursor.getFloat(index));
            else if (t == boolean.class || t == Boolean.class) field.set(this, cursor.getInt(index) != 0);
        }
    }
}
