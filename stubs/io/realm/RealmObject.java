// Stand-in for io.realm.RealmObject (Realm Java database, not served by any registry here).
// The models extend it; the in-memory store in Realm needs nothing from it.
package io.realm;

/**
 * Base class of the stored models.
 */
public abstract class RealmObject {

    /** Nothing to remove: change listeners cannot be added in this stand-in. */
    public final void removeAllChangeListeners() {
    }
}
