// Part of the DBFlow stand-in, with no DBFlow counterpart (there the annotation processor writes one
// adapter per model): persists a model by reflection over its @Column/@PrimaryKey fields.
package com.raizlabs.android.dbflow.structure;

import com.google.gson.Gson;
import com.raizlabs.android.dbflow.annotation.Column;
import com.raizlabs.android.dbflow.annotation.PrimaryKey;
import com.raizlabs.android.dbflow.annotation.Table;
import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLOperator;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.saveable.AutoIncrementModelSaver;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Columns: every @Column or @PrimaryKey field of the class and its superclasses (every
 * non-transient field with @Table(allFields = true)), named as the field unless @Column(name)
 * says otherwise. int/long/short/byte/boolean (1/0) and java.util.Date (milliseconds) are INTEGER,
 * float/double REAL, String and enums (by name) TEXT, and any other type Gson JSON in TEXT. One
 * @PrimaryKey(autoincrement = true) int/long field makes an INTEGER PRIMARY KEY AUTOINCREMENT id
 * that SQLite assigns while it is 0. The table is the class's simple name unless @Table(name).
 */
public class ReflectiveModelAdapter<T> extends ModelAdapter<T> {
    private static final Gson GSON = new Gson();

    private final Class<T> modelClass;
    private final String tableName;
    /** Columns in getCompiledStatementQuery order: the autoincrement id first, then insertColumns. */
    private final List<Field> columns = new ArrayList<>();
    private final List<Field> insertColumns = new ArrayList<>();
    private final List<Field> keys = new ArrayList<>();
    private Field autoIncrement;

    public ReflectiveModelAdapter(Class<T> modelClass, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
        this.modelClass = modelClass;
        Table table = modelClass.getAnnotation(Table.class);
        tableName = "`" + (table != null && !table.name().isEmpty() ? table.name() : modelClass.getSimpleName()) + "`";
        boolean allFields = table != null && table.allFields();
        for (Class<?> c = modelClass; c != null && c != BaseModel.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                PrimaryKey key = field.getAnnotation(PrimaryKey.class);
                boolean column = key != null || field.getAnnotation(Column.class) != null
                        || (allFields && !Modifier.isTransient(modifiers) && !field.isSynthetic());
                if (!column || Modifier.isStatic(modifiers)) {
                    continue;
                }
                field.setAccessible(true);
                if (key != null && key.autoincrement()) {
                    autoIncrement = field;
                } else {
                    insertColumns.add(field);
                }
                if (key != null) {
                    keys.add(field);
                }
            }
        }
        if (autoIncrement != null) {
            columns.add(autoIncrement);
            // With an autoincrement field present, any other @PrimaryKey fields stay ordinary
            // insert columns and stop being keys, while DBFlow's annotation processor rejects a
            // table that mixes autoincrement and composite primary keys.
            keys.clear();
            keys.add(autoIncrement);
        }
        columns.addAll(insertColumns);
        if (keys.isEmpty()) {
            // This fails when the adapter is built, at run time, while DBFlow's processor stops
            // the build of a table that defines no primary key.
            throw new IllegalArgumentException(modelClass.getName() + " has no @PrimaryKey field");
        }
    }

    private static String name(Field field) {
        Column column = field.getAnnotation(Column.class);
        return column != null && !column.name().isEmpty() ? column.name() : field.getName();
    }

    private static String sqlType(Class<?> type) {
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        } else if (type.isPrimitive() && type != char.class || type == Date.class || type == Integer.class
                || type == Long.class || type == Short.class || type == Byte.class || type == Boolean.class) {
            return "INTEGER";
        }
        return "TEXT";
    }

    private static String join(List<Field> fields, String format, String separator) {
        StringBuilder text = new StringBuilder();
        for (Field field : fields) {
            text.append(text.length() > 0 ? separator : "")
                    .append(String.format(format, name(field), sqlType(field.getType())));
        }
        return text.toString();
    }

    private static String placeholders(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(i > 0 ? ",?" : "?");
        }
        return text.toString();
    }

    @Override
    public Class<T> getModelClass() {
        return modelClass;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public T newInstance() {
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + modelClass.getName(), e);
        }
    }

    @Override
    public String getCreationQuery() {
        String definitions = join(insertColumns, "`%s` %s", ", ");
        if (autoIncrement != null) {
            return "CREATE TABLE IF NOT EXISTS " + tableName + "(`" + name(autoIncrement) + "` INTEGER PRIMARY KEY AUTOINCREMENT"
                    + (definitions.isEmpty() ? "" : ", " + definitions) + ")";
        }
        return "CREATE TABLE IF NOT EXISTS " + tableName + "(" + definitions + ", PRIMARY KEY(" + join(keys, "`%s`", ",") + "))";
    }

    @Override
    public String getCompiledStatementQuery() {
        return "INSERT INTO " + tableName + "(" + join(columns, "`%s`", ",") + ") VALUES (" + placeholders(columns.size()) + ")";
    }

    @Override
    public String getInsertStatementQuery() {
        return "INSERT INTO " + tableName + "(" + join(insertColumns, "`%s`", ",") + ") VALUES (" + placeholders(insertColumns.size()) + ")";
    }

    @Override
    public String getUpdateStatementQuery() {
        return "UPDATE " + tableName + " SET " + join(columns, "`%s`=?", ",") + " WHERE " + join(keys, "`%s`=?", " AND ");
    }

    @Override
    public String getDeleteStatementQuery() {
        return "DELETE FROM " + tableName + " WHERE " + join(keys, "`%s`=?", " AND ");
    }

    @Override
    public ModelSaver<T> createSingleModelSaver() {
        return autoIncrement != null ? new AutoIncrementModelSaver<T>() : new ModelSaver<T>();
    }

    private static Object get(Field field, Object model) {
        try {
            return field.get(model);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object model, Object value) {
        try {
            field.set(model, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The field's value as SQLite stores it: Long, Double, String or null. */
    private static Object toDatabaseValue(Field field, Object model) {
        Object value = get(field, model);
        if (value == null || value instanceof String || value instanceof Double || value instanceof Long) {
            return value;
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        } else if (value instanceof Float) {
            return ((Float) value).doubleValue();
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof Date && field.getType() == Date.class) {
            return ((Date) value).getTime();
        } else if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        } else if (value instanceof Character) {
            return value.toString();
        }
        return GSON.toJson(value, field.getGenericType());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromCursor(Field field, FlowCursor cursor, int index) {
        Class<?> type = field.getType();
        if (cursor.isNull(index)) {
            return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
        } else if (type == int.class || type == Integer.class) {
            return cursor.getInt(index);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(index);
        } else if (type == short.class || type == Short.class) {
            return cursor.getShort(index);
        } else if (type == byte.class || type == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getBoolean(index);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(index);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(index);
        } else if (type == String.class) {
            return cursor.getString(index);
        } else if (type == char.class || type == Character.class) {
            return cursor.getString(index).charAt(0);
        } else if (type == Date.class) {
            return new Date(cursor.getLong(index));
        } else if (type.isEnum()) {
            return Enum.valueOf((Class) type, cursor.getString(index));
        }
        return GSON.fromJson(cursor.getString(index), field.getGenericType());
    }

    private static void bind(DatabaseStatement statement, int index, Field field, Object model) {
        Object value = toDatabaseValue(field, model);
        if (value == null) {
            statement.bindNull(index);
        } else if (value instanceof Long) {
            statement.bindLong(index, (Long) value);
        } else if (value instanceof Double) {
            statement.bindDouble(index, (Double) value);
        } else {
            statement.bindString(index, (String) value);
        }
    }

    @Override
    public void loadFromCursor(FlowCursor cursor, T model) {
        for (Field field : columns) {
            int index = cursor.getColumnIndex(name(field));
            // A column that is absent from the cursor leaves the field as it was. DBFlow's
            // generated loadFromCursor reads through the getXOrDefault methods instead, so it
            // resets such a field to null, 0 or false.
            if (index != -1) {
                set(field, model, fromCursor(field, cursor, index));
            }
        }
    }

    @Override
    public void bindToInsertStatement(DatabaseStatement statement, T model, int start) {
        for (int i = 0; i < insertColumns.size(); i++) {
            bind(statement, start + i + 1, insertColumns.get(i), model);
        }
    }

    @Override
    public void bindToStatement(DatabaseStatement statement, T model) {
        if (autoIncrement != null) {
            bind(statement, 1, autoIncrement, model);
            bindToInsertStatement(statement, model, 1);
        } else {
            bindToInsertStatement(statement, model, 0);
        }
    }

    @Override
    public void bindToUpdateStatement(DatabaseStatement statement, T model) {
        for (int i = 0; i < columns.size(); i++) {
            bind(statement, i + 1, columns.get(i), model);
        }
        for (int i = 0; i < keys.size(); i++) {
            bind(statement, columns.size() + i + 1, keys.get(i), model);
        }
    }

    @Override
    public void bindToDeleteStatement(DatabaseStatement statement, T model) {
        for (int i = 0; i < keys.size(); i++) {
            bind(statement, i + 1, keys.get(i), model);
        }
    }

    @Override
    public OperatorGroup getPrimaryConditionClause(T model) {
        OperatorGroup clause = OperatorGroup.clause();
        for (Field key : keys) {
            clause.and(new Property<Object>(modelClass, name(key)).eq(toDatabaseValue(key, model)));
        }
        return clause;
    }

    @Override
    public boolean exists(T model, DatabaseWrapper wrapper) {
        if (autoIncrement != null && !hasAutoIncrement(model)) {
            return false;
        }
        return SQLite.selectCountOf(new IProperty[0]).from(modelClass)
                .where(new SQLOperator[]{getPrimaryConditionClause(model)}).hasData(wrapper);
    }

    @Override
    public Number getAutoIncrementingId(T model) {
        return autoIncrement != null ? (Number) get(autoIncrement, model) : super.getAutoIncrementingId(model);
    }

    @Override
    public void updateAutoIncrement(T model, Number id) {
        if (autoIncrement != null) {
            Class<?> type = autoIncrement.getType();
            set(autoIncrement, model, type == long.class || type == Long.class ? (Object) id.longValue() : (Object) id.intValue());
        }
    }
}
