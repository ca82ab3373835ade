// Stand-in for Realm's io.realm.Realm. Objects live in memory, one store per configuration. The
// stores belong to the process: Realm.init starts them empty (under Robolectric, once per test's
// application). Transactions run at once on the calling thread, and one that throws is not rolled
// back. Queries read the fields named in them, by reflection. Each getInstance is open until it is
// closed; a closed instance can't be used.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class Realm implements Closeable {

    private static Map<RealmConfiguration, Store> stores = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    private final Store store;
    private boolean closed;

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        stores = new HashMap<>();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        Store store = stores.computeIfAbsent(configuration, c -> new Store());
        store.openInstances++;
        return new Realm(store);
    }

    /**
     * The instances of this configuration that are open, on every thread.
     */
    public static synchronized int getGlobalInstanceCount(RealmConfiguration configuration) {
        Store store = stores.get(configuration);
        return store == null ? 0 : store.openInstances;
    }

    @Override
    public void close() {
        synchronized (Realm.class) {
            if (!closed) {
                closed = true;
                store.openInstances--;
            }
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public static Realm getDefaultInstance() {
        return getInstance(defaultConfiguration);
    }

    public void executeTransaction(Transaction transaction) {
        checkOpen();
        transaction.execute(this);
    }

    /**
     * Runs the transaction at once, on the calling thread.
     */
    public void executeTransactionAsync(Transaction transaction) {
        checkOpen();
        transaction.execute(this);
    }

    /**
     * The query reads the stored objects themselves, so what it finds is managed.
     */
    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        checkOpen();
        return new RealmQuery<>(store.table(type));
    }

    /**
     * Stores a copy of the object, or, when an object with the same @PrimaryKey value is stored,
     * overwrites that one's fields. Returns the stored object.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkOpen();
        return store.copyIn(object);
    }

    /**
     * Returns a new object with the fields of the given one; lists and the objects in them are
     * copied too.
     */
    public <E extends RealmObject> E copyFromRealm(E object) {
        checkOpen();
        return copyOut(object);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        checkOpen();
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copyOut(object));
        }
        return copies;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    static final class Store {
        private int openInstances;
        private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();

        @SuppressWarnings("unchecked")
        <E> List<E> table(Class<E> type) {
            return (List<E>) tables.computeIfAbsent(type, t -> new ArrayList<>());
        }

        /**
         * Objects in lists are copied in as well, each as a new stored object.
         */
        @SuppressWarnings("unchecked")
        <E> E copyIn(E object) {
            RealmObject source = (RealmObject) object;
            if (source.store == this) {
                return object;
            }
            List<RealmObject> table = tables.computeIfAbsent(object.getClass(), t -> new ArrayList<>());
            RealmObject target = null;
            Field key = primaryKey(object.getClass());
            if (key != null) {
                Object keyValue = get(key, source);
                for (RealmObject stored : table) {
                    if (Objects.equals(get(key, stored), keyValue)) {
                        target = stored;
                        break;
                    }
                }
            }
            if (target == null) {
                target = (RealmObject) newInstance(object.getClass());
                target.store = this;
                table.add(target);
            }
            for (Field field : fields(object.getClass())) {
                Object value = get(field, source);
                if (RealmList.class.isAssignableFrom(field.getType())) {
                    // A stored object's list is never null, as in Realm.
                    RealmList<Object> list = new RealmList<>();
                    list.store = this;
                    if (value != null) {
                        for (Object element : (List<?>) value) {
                            list.add(element);
                        }
                    }
                    value = list;
                } else if (value instanceof Date) {
                    value = new Date(((Date) value).getTime());
                }
                set(field, target, value);
            }
            return (E) target;
        }

        /**
         * The stored class with this simple name, or null when the store has held none.
         */
        Class<?> storedClass(String className) {
            for (Class<?> type : tables.keySet()) {
                if (type.getSimpleName().equals(className)) {
                    return type;
                }
            }
            return null;
        }

        void delete(RealmObject object) {
            List<RealmObject> table = tables.get(object.getClass());
            if (table != null) {
                table.removeIf(stored -> stored == object);
            }
            for (List<RealmObject> stored : tables.values()) {
                for (RealmObject holder : stored) {
                    for (Field field : fields(holder.getClass())) {
                        if (RealmList.class.isAssignableFrom(field.getType())) {
                            RealmList<?> list = (RealmList<?>) get(field, holder);
                            if (list != null) {
                                list.removeIf(element -> element == object);
                            }
                        }
                    }
                }
            }
            object.store = null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> E copyOut(E object) {
        Object copy = newInstance(object.getClass());
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (List<?>) value) {
                    list.add(element instanceof RealmObject ? copyOut(element) : element);
                }
                value = list;
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            set(field, copy, value);
        }
        return (E) copy;
    }

    static Object fieldValue(Object object, String fieldName) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(fieldName)) {
                return get(field, object);
            }
        }
        throw new IllegalArgumentException("Invalid field name: " + fieldName);
    }

    /**
     * The model's own fields, from its class up to RealmObject; static fields are not stored.
     */
    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Field primaryKey(Class<?> type) {
        for (Field field : fields(type)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
