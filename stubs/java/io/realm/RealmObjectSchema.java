// Stand-in for Realm's io.realm.RealmObjectSchema. Stored objects are instances of their Java
// class and have exactly its fields, so addField changes nothing observable.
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
     * A field is required when its type is primitive, so it cannot hold null.
     */
    public boolean isRequired(String fieldName) {
        for (Class<?> c = type; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(fieldName)) {
                    return field.getType().isPrimitive();
                }
            }
        }
        throw new IllegalArgumentException("Invalid field name: " + fieldName);
    }
}
