// Stand-in for Realm's io.realm.RealmObject, the base class of the stored model classes. An object
// is managed while it belongs to a store (see Realm); copies made by copyFromRealm are not.
package io.realm;

public abstract class RealmObject {

    transient Realm.Store store;

    public final boolean isManaged() {
        return store != null;
    }

    /**
     * Removes this object from its store, and from every stored list that holds it.
     */
    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object is not managed by a Realm");
        }
        store.delete(this);
    }
}
