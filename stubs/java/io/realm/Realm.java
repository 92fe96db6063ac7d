/*
 * In-memory stand-in for Realm 0.8x (io.realm.Realm), which has no build that runs on the JVM.
 * One store per configured file, shared by every getInstance/getDefaultInstance in the process.
 * Managed objects are the stored instances themselves; writes need executeTransaction, which is
 * undone when its body throws.
 */
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.ColumnType;
import io.realm.internal.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Realm {
    private static final Map<String, Realm> realms = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    private final Map<Class<?>, List<RealmObject>> objects = new ConcurrentHashMap<>();
    private final Map<Class<?>, Table> tables = new ConcurrentHashMap<>();
    private long version;
    private Thread writer;
    private Map<Class<?>, List<RealmObject>> savedObjects;
    private Map<RealmObject, Object[]> savedValues;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(long version) {
        this.version = version;
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return getInstance(defaultConfiguration);
    }

    /**
     * A new store starts at the configured schema version; a store opened again with a higher
     * version is first taken through the configured migration.
     */
    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        Realm realm = realms.get(configuration.getPath());
        if (realm == null) {
            realm = new Realm(configuration.getSchemaVersion());
            realms.put(configuration.getPath(), realm);
        } else if (realm.version < configuration.getSchemaVersion()) {
            realm.executeTransaction(r -> r.version = configuration.getMigration().execute(r, r.version));
        }
        return realm;
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (this) {
            beginTransaction();
            try {
                transaction.execute(this);
                writer = null;
            } catch (RuntimeException | Error e) {
                cancelTransaction();
                throw e;
            }
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an object of " + clazz.getName(), e);
        }
        object.realm = this;
        objects(clazz).add(object);
        return object;
    }

    /**
     * Copies the fields of the given object into the stored object with the same primary key,
     * creating that object when there is none. Returns the stored object.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        Class<E> clazz = (Class<E>) object.getClass();
        Table table = getTable(clazz);
        if (table.getPrimaryKey() < 0) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key defined");
        }
        String key = table.getColumnName(table.getPrimaryKey());
        Object id = get(object, key);
        E stored = null;
        for (RealmObject candidate : objects(clazz)) {
            if (Objects.equals(get(candidate, key), id)) {
                stored = clazz.cast(candidate);
                break;
            }
        }
        if (stored == null) {
            stored = createObject(clazz);
        }
        write(stored, read(object));
        return stored;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * The one in-memory store of a file stays open for the whole process, so closing an instance
     * keeps its data.
     */
    public void close() {
    }

    /**
     * The schema of a model class: at first one column per persisted field, the @PrimaryKey field
     * as primary key; a migration may change it.
     */
    public Table getTable(Class<? extends RealmObject> clazz) {
        return tables.computeIfAbsent(clazz, c -> {
            Table table = new Table();
            for (Field field : fields(c)) {
                Class<?> type = field.getType();
                table.addColumn(type == String.class ? ColumnType.STRING
                        : type == boolean.class || type == Boolean.class ? ColumnType.BOOLEAN
                        : ColumnType.INTEGER, field.getName());
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    table.setPrimaryKey(field.getName());
                }
            }
            return table;
        });
    }

    List<RealmObject> objects(Class<?> clazz) {
        return objects.computeIfAbsent(clazz, c -> new CopyOnWriteArrayList<>());
    }

    void remove(RealmObject object) {
        checkInTransaction();
        objects(object.getClass()).removeIf(stored -> stored == object);
        object.realm = null;
    }

    private void checkInTransaction() {
        if (writer != Thread.currentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private void beginTransaction() {
        writer = Thread.currentThread();
        savedObjects = new HashMap<>();
        savedValues = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : objects.entrySet()) {
            savedObjects.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            for (RealmObject object : entry.getValue()) {
                savedValues.put(object, read(object));
            }
        }
    }

    private void cancelTransaction() {
        for (Map.Entry<Class<?>, List<RealmObject>> entry : objects.entrySet()) {
            entry.getValue().forEach(object -> object.realm = null);
            entry.getValue().clear();
            entry.getValue().addAll(savedObjects.getOrDefault(entry.getKey(), Collections.emptyList()));
        }
        savedValues.forEach((object, values) -> {
            write(object, values);
            object.realm = this;
        });
        writer = null;
    }

    /**
     * The persisted fields of a model: every instance field up to RealmObject but the @Ignore ones.
     */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()
                        && !field.isAnnotationPresent(Ignore.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Object get(Object object, String fieldName) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(fieldName)) {
                return read(object, field);
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + object.getClass().getSimpleName());
    }

    private static Object read(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object[] read(Object object) {
        List<Field> fields = fields(object.getClass());
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = read(object, fields.get(i));
        }
        return values;
    }

    private static void write(Object object, Object[] values) {
        List<Field> fields = fields(object.getClass());
        try {
            for (int i = 0; i < values.length; i++) {
                fields.get(i).set(object, values[i]);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
