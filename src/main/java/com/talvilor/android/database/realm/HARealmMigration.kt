package com.talvilor.android.database.realm

import io.realm.DynamicRealm
import io.realm.RealmMigration

/**
 * Schema migration for BandAppData using a DynamicRealm
 */
class HARealmMigration : RealmMigration {

    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
        // DynamicRealm exposes an editable schema. Each step runs in turn from the old version up.
        if (oldVersion == 0L) {
            // The !! makes the migration throw if BandAppData is missing from the stored schema.
            val schema = realm!!.schema.get("BandAppData")!!
            schema.addField("serial", String::class.java)
        }
        if (oldVersion <= 1L) {
            val schema = realm!!.schema.get("BandAppData")!!
            // javaObjectType gives the boxed Integer class, so these fields are added as nullable.
            schema.addField("throttleDuration", Int::class.javaObjectType)
                    .addField("throttleCount", Int::class.javaObjectType)
        }
        if (oldVersion <= 2L) {
            val schema = realm!!.schema.get("BandAppData")!!
            schema.setRequired("throttleDuration", true)
            schema.setRequired("throttleCount", true)
        }
    }
}
