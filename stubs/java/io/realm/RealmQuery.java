// Stand-in for Realm's io.realm.RealmQuery: filters a stored table or a list by field name.
package io.realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {

    private final List<E> source;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(List<E> source) {
        this.source = source;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        // A wrong field name throws only when the query runs over stored objects, unlike Realm,
        // which throws here at once.
        conditions.add(object -> Objects.equals(Realm.fieldValue(object, fieldName), value));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        conditions.add(object -> Objects.equals(Realm.fieldValue(object, fieldName), value));
        return this;
    }

    /**
     * Both ends are included.
     */
    public RealmQuery<E> between(String fieldName, Date from, Date to) {
        conditions.add(object -> {
            Date date = (Date) Realm.fieldValue(object, fieldName);
            return date != null && date.compareTo(from) >= 0 && date.compareTo(to) <= 0;
        });
        return this;
    }

    public E findFirst() {
        for (E object : source) {
            if (matches(object)) {
                return object;
            }
        }
        return null;
    }

    /**
     * The results are a snapshot, unlike Realm's, which update live.
     */
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E object : source) {
            if (matches(object)) {
                found.add(object);
            }
        }
        return new RealmResults<>(found);
    }

    private boolean matches(E object) {
        for (Predicate<Object> condition : conditions) {
            if (!condition.test(object)) {
                return false;
            }
        }
        return true;
    }
}
