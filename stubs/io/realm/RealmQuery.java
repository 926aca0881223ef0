// Stand-in for io.realm.RealmQuery (Realm Java database, not served by any registry here).
// Conditions are equalTo on a field named as in the model; or() starts a new group of conditions,
// conditions inside a group must all hold, and a row matches when any group holds.
package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * A query over the rows of one model class in a Realm's store.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    /** Groups of {field name, value} pairs. */
    private final List<List<Object[]>> groups = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.add(new ArrayList<Object[]>());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<Object[]>());
        return this;
    }

    /** Live results: they run this query again whenever they are read. */
    public RealmResults<E> findAll() {
        RealmQuery<E> copy = new RealmQuery<>(realm, clazz);
        copy.groups.clear();
        for (List<Object[]> group : groups) {
            copy.groups.add(new ArrayList<>(group));
        }
        return new RealmResults<>(copy);
    }

    /** The first matching row in insertion order, or null when none matches. */
    public E findFirst() {
        List<E> rows = rows();
        return rows.isEmpty() ? null : rows.get(0);
    }

    Realm getRealm() {
        return realm;
    }

    /** The stored rows that match now, in insertion order. */
    List<E> rows() {
        List<E> matches = new ArrayList<>();
        for (Object row : realm.rows(clazz)) {
            if (matches(row)) {
                matches.add(clazz.cast(row));
            }
        }
        return matches;
    }

    private RealmQuery<E> condition(String fieldName, Object value) {
        groups.get(groups.size() - 1).add(new Object[]{fieldName, value});
        return this;
    }

    private boolean matches(Object row) {
        for (List<Object[]> group : groups) {
            boolean all = true;
            for (Object[] condition : group) {
                if (!same(Realm.value(row, (String) condition[0]), condition[1])) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object stored, Object value) {
        if (stored instanceof Number && value instanceof Number) {
            return ((Number) stored).longValue() == ((Number) value).longValue();
        }
        return stored == null ? value == null : stored.equals(value);
    }
}
