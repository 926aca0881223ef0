// Stand-in for io.realm.RealmResults (Realm Java database, not served by any registry here).
// Live: every read runs its query again, so committed additions, deletions and changes show up
// without querying again. iterator() walks the rows that matched when it was made.
package io.realm;

import java.util.AbstractList;
import java.util.Iterator;

/**
 * The rows a query matches, as a read-only list.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int location) {
        return query.rows().get(location);
    }

    @Override
    public int size() {
        return query.rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return query.rows().iterator();
    }

    /** Removes every row these results hold from the store. */
    public boolean deleteAllFromRealm() {
        return query.getRealm().remove(query.rows());
    }
}
