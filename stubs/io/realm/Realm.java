// Stand-in for Realm: an in-memory object store for the app's process; not the real library.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Realm INSTANCE = new Realm();
    private static final Map<Class<?>, List<Object>> TABLES = new HashMap<Class<?>, List<Object>>();

    /**
     * Does nothing here; Realm sets up its native library and default configuration in this call.
     */
    public static void init(Context context) {
    }

    public static Realm getDefaultInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <E> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<E>((List<E>) table(type));
    }

    /**
     * Begin and commit do nothing, so writes outside a transaction succeed here, unlike Realm,
     * which throws IllegalStateException.
     */
    public void beginTransaction() {
    }

    public void commitTransaction() {
    }

    /**
     * An exception from the transaction propagates without any rollback, unlike Realm, which
     * cancels the transaction.
     */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        transaction.execute(this);
        commitTransaction();
    }

    public <E> E copyToRealm(E object) {
        return copy(object, false);
    }

    /**
     * For a class with no primary key this stores a new copy, whereas Realm throws
     * IllegalArgumentException.
     */
    public <E> E copyToRealmOrUpdate(E object) {
        return copy(object, true);
    }

    /** Empties the store (for tests). */
    public void deleteAll() {
        for (List<Object> table : TABLES.values()) {
            for (Object o : table) {
                ((RealmObject) o).stored = false;
            }
        }
        TABLES.clear();
    }

    static void delete(RealmObject object) {
        table(object.getClass()).remove(object);
        object.stored = false;
    }

    static Object read(Object object, String name) {
        for (Field f : fields(object.getClass())) {
            if (f.getName().equals(name)) {
                try {
                    return f.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("Invalid field name: " + name);
    }

    private static List<Object> table(Class<?> type) {
        List<Object> table = TABLES.get(type);
        if (table == null) {
            table = new ArrayList<Object>();
            TABLES.put(type, table);
        }
        return table;
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    @SuppressWarnings("unchecked")
    private static <E> E copy(E object, boolean update) {
        try {
            return (E) store(object, update, new IdentityHashMap<Object, Object>());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // Copies object (and the objects it links to) into the store; with update, an object
    // stored under the same primary key is overwritten in place.
    private static Object store(Object object, boolean update, Map<Object, Object> done)
            throws ReflectiveOperationException {
        if (object == null || ((RealmObject) object).stored) {
            return object;
        }
        Object copy = done.get(object);
        if (copy != null) {
            return copy;
        }
        List<Object> table = table(object.getClass());
        List<Field> fields = fields(object.getClass());
        for (Field f : fields) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                for (Object o : table) {
                    if (Objects.equals(f.get(o), f.get(object))) {
                        copy = o;
                    }
                }
                if (copy != null && !update) {
                    // Realm throws RealmPrimaryKeyConstraintException in this case; this stub
                    // throws IllegalArgumentException instead.
                    throw new IllegalArgumentException("Primary key value already exists: " + f.get(object));
                }
            }
        }
        boolean isNew = copy == null;
        if (isNew) {
            copy = object.getClass().getDeclaredConstructor().newInstance();
        }
        done.put(object, copy);
        for (Field f : fields) {
            Object value = f.get(object);
            if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<Object>();
                for (Object o : (RealmList<?>) value) {
                    list.add(store(o, update, done));
                }
                value = list;
            } else if (value instanceof RealmObject) {
                value = store(value, update, done);
            }
            f.set(copy, value);
        }
        if (isNew) {
            table.add(copy);
            ((RealmObject) copy).stored = true;
        }
        return copy;
    }
}
