// Stand-in for Realm's io.realm.RealmResults: a read-only list of the objects a query found.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {

    private final List<E> found;

    RealmResults(List<E> found) {
        this.found = new ArrayList<>(found);
    }

    @Override
    public E get(int index) {
        return found.get(index);
    }

    @Override
    public int size() {
        return found.size();
    }

    /**
     * Deletes every found object from its store; the results are empty afterwards.
     */
    public void deleteAllFromRealm() {
        for (E object : found) {
            ((RealmObject) object).deleteFromRealm();
        }
        found.clear();
    }
}
