// Stand-in for io.realm.Realm (Realm Java database, not served by any registry here).
// A small in-memory object store with the members the app calls: one store per configuration name,
// shared by every Realm instance and thread of the process (each store is its own lock). Objects
// handed out are the stored ones, so a setter on a found object changes the stored row. Fields are
// read and copied by reflection.
package io.realm;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import io.realm.annotations.PrimaryKey;

/**
 * A handle on the store of one configuration. Transactions are tracked per handle; as in the
 * library, a handle refuses a second beginTransaction before the commit, and a commit without one.
 * cancelTransaction puts back the rows and field values the store had at beginTransaction.
 */
public class Realm {

    /** Stores by configuration name: model class to its rows, in insertion order. */
    private static final Map<String, Map<Class<?>, List<Object>>> STORES = new HashMap<>();
    /** Fields by class and name, superclasses included. */
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new HashMap<>();

    /** The rows of this configuration; also the lock for every read and write of them. */
    final Map<Class<?>, List<Object>> store;

    private boolean inTransaction = false;
    private Map<Class<?>, List<Object>> savedRows = null;
    private Map<Object, Object> savedValues = null;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(Map<Class<?>, List<Object>> store) {
        this.store = store;
    }

    public static void init(Context context) {
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (STORES) {
            Map<Class<?>, List<Object>> store = STORES.get(configuration.getName());
            if (store == null) {
                store = new HashMap<>();
                STORES.put(configuration.getName(), store);
            }
            return new Realm(store);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        synchronized (store) {
            savedRows = new HashMap<>();
            savedValues = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<Object>> entry : store.entrySet()) {
                savedRows.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                for (Object row : entry.getValue()) {
                    savedValues.put(row, copyOf(row));
                }
            }
        }
        inTransaction = true;
    }

    public void commitTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Not in a write transaction");
        }
        inTransaction = false;
        savedRows = null;
        savedValues = null;
    }

    public void cancelTransaction() {
        synchronized (store) {
            if (savedRows != null) {
                store.clear();
                store.putAll(savedRows);
                for (Map.Entry<Object, Object> entry : savedValues.entrySet()) {
                    copyFields(entry.getValue(), entry.getKey());
                }
            }
        }
        commitTransaction();
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    public void close() {
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        E object = newInstance(clazz);
        add(object);
        return object;
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        E object = newInstance(clazz);
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    try {
                        f.setAccessible(true);
                        f.set(object, primaryKeyValue);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                    add(object);
                    return object;
                }
            }
        }
        throw new IllegalArgumentException(clazz.getName() + " has no @PrimaryKey field");
    }

    /** Stores a copy of the object and returns the stored one; a row already stored comes back as it is. */
    private <E extends RealmObject> E copyToRealm(E object) {
        synchronized (store) {
            List<Object> rows = store.get(object.getClass());
            if (rows != null) {
                for (Object row : rows) {
                    if (row == object) {
                        return object;
                    }
                }
            }
            E copy = copyOf(object);
            add(copy);
            return copy;
        }
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(copyToRealm(object));
        }
        return stored;
    }

    /** Detached copies: changing them changes nothing in the store. */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        synchronized (store) {
            for (E object : realmObjects) {
                copies.add(copyOf(object));
            }
        }
        return copies;
    }

    public void deleteAll() {
        synchronized (store) {
            store.clear();
        }
    }

    // ---- used by RealmQuery and RealmResults ----

    private void add(Object object) {
        synchronized (store) {
            List<Object> rows = store.get(object.getClass());
            if (rows == null) {
                rows = new ArrayList<>();
                store.put(object.getClass(), rows);
            }
            rows.add(object);
        }
    }

    /** The stored rows of a class in insertion order (a copy of the list). */
    List<Object> rows(Class<?> clazz) {
        synchronized (store) {
            List<Object> rows = store.get(clazz);
            return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
        }
    }

    boolean remove(List<?> objects) {
        boolean removed = false;
        synchronized (store) {
            for (Object object : objects) {
                List<Object> rows = store.get(object.getClass());
                for (int i = 0; rows != null && i < rows.size(); i++) {
                    if (rows.get(i) == object) {
                        rows.remove(i);
                        removed = true;
                        break;
                    }
                }
            }
        }
        return removed;
    }

    /** The value of the named field of a row (declared in its class or a superclass). */
    static Object value(Object row, String fieldName) {
        Field field;
        synchronized (FIELDS) {
            Map<String, Field> fields = FIELDS.get(row.getClass());
            if (fields == null) {
                fields = new HashMap<>();
                for (Class<?> c = row.getClass(); c != null; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if (!Modifier.isStatic(f.getModifiers()) && !fields.containsKey(f.getName())) {
                            f.setAccessible(true);
                            fields.put(f.getName(), f);
                        }
                    }
                }
                FIELDS.put(row.getClass(), fields);
            }
            field = fields.get(fieldName);
        }
        if (field == null) {
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + row.getClass().getName());
        }
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T copyOf(T source) {
        T copy = (T) newInstance(source.getClass());
        copyFields(source, copy);
        return copy;
    }

    private static void copyFields(Object from, Object to) {
        try {
            for (Class<?> c = from.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        f.set(to, f.get(from));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create " + clazz.getName(), e);
        }
    }
}
