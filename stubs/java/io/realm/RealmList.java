// Stand-in for Realm's io.realm.RealmList. A managed list (a field of a stored object) copies each
// object added to it into its store, as Realm does.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    transient Realm.Store store;

    public RealmList() {
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(this);
    }

    @Override
    public boolean add(E element) {
        if (store != null && element instanceof RealmObject) {
            return super.add(store.copyIn(element));
        }
        return super.add(element);
    }
}
