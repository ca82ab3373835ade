// Stand-in for Realm's io.realm.RealmObjectSchema. Stored objects are instances of their Java
// class and have exactly its fields, so addField and setRequired change nothing observable.
package io.realm;

import java.lang.reflect.Field;

public class RealmObjectSchema {

    private final Class<?> type;

    RealmObjectSchema(Class<?> type) {
        this.type = type;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        return this;
    }

    /**
     * Stored fields keep their Java type, so only the name is checked.
     */
    public RealmObjectSchema setRequired(String fieldName, boolean required) {
        for (Class<?> c = type; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(fieldName)) {
                    return this;
                }
            }
        }
        throw new IllegalArgumentException("Invalid field name: " + fieldName);
    }
}
