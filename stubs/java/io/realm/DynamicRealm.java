// Stand-in for Realm's io.realm.DynamicRealm, the view of a store a migration gets. The stand-in
// never runs a migration (see RealmConfiguration), so nothing makes one yet.
package io.realm;

public class DynamicRealm {

    private final Realm.Store store;

    DynamicRealm(Realm.Store store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }
}
