// Stand-in for Realm's io.realm.RealmSchema: the classes of a store, by simple name.
package io.realm;

public class RealmSchema {

    private final Realm.Store store;

    RealmSchema(Realm.Store store) {
        this.store = store;
    }

    /**
     * Null when the store holds no class of that name.
     */
    public RealmObjectSchema get(String className) {
        Class<?> type = store.storedClass(className);
        return type == null ? null : new RealmObjectSchema(type);
    }
}
