/*
 * Stores and edits BandAppData records in Realm, each found by its bandSerialNumber field. Reads
 * open an instance, copy matches out as unmanaged objects and close it, so callers get plain
 * objects that stay usable. Every write goes through executeTransaction, which opens an instance,
 * runs one transaction and closes it. The edit methods fetch the managed record inside that
 * transaction and assert that it exists, so a missing serial throws and rolls the transaction
 * back. Their callbacks run inside the transaction, before it commits.
 */
package com.talvilor.android.database.realm

import com.talvilor.android.Constants
import io.realm.Realm
import io.realm.RealmConfiguration
import java.util.Date

object BandAppDataHelper {

    /**
     * Opening a file with an older schema runs HARealmMigration, whose steps take versions 0
     * through 2 up to this version 3.
     */
    val config: RealmConfiguration = RealmConfiguration.Builder()
            .schemaVersion(3)
            .migration(HARealmMigration())
            .build()

    fun getAllBands(): MutableList<BandAppData> {
        // copyFromRealm detaches the results, because managed objects become invalid once use
        // closes the instance.
        Realm.getInstance(config).use { instance ->
            return instance.copyFromRealm(instance.where(BandAppData::class.java).findAll())
        }
    }

    fun saveBandAppData(bandAppData: BandAppData) {
        // Updates the row with the same primary key if one exists, otherwise inserts a copy.
        executeTransaction { realm ->
            realm.copyToRealmOrUpdate(bandAppData)
        }
    }

    fun getBandForSerialNumber(serialNumber: String): BandAppData? {
        Realm.getInstance(config).use { instance ->
            val bandAppDataRealmResult = instance.where(BandAppData::class.java)
                    .equalTo("bandSerialNumber", serialNumber)
                    .findFirst()

            // Null when no band matches; a match is copied before the instance closes.
            return bandAppDataRealmResult?.let { instance.copyFromRealm(it) }
        }
    }

    fun insertBandIfNotExists(macAddress: String, hand: String, serial: String, autoSyncLogEnabled: Boolean) {
        // macAddress is passed as the bandSerialNumber key here; when a band already matches,
        // nothing is written and its stored settings stay.
        if (getBandForSerialNumber(macAddress) == null) {
            saveBandAppData(BandAppData(macAddress, hand, Constants.THROTTLE_DURATION_OFF, 4, autoSyncLogEnabled, 0, null, serial))
        }
    }

    fun updateGestureEditTime(serialNumber: String,
                              oldPullEventTime: Date,
                              newPullEventTime: Date,
                              gestureUpdated: (updateSuccess: Boolean) -> Unit) {
        executeTransaction { realm ->
            val bandAppData =
                    realm.where(BandAppData::class.java).equalTo("bandSerialNumber", serialNumber).findFirst()!!
            // The callback gets updatePullEventTime's result while still inside the transaction,
            // before the change is committed.
            gestureUpdated(bandAppData.updatePullEventTime(oldPullEventTime, newPullEventTime))
        }
    }

    fun addGestureEvent(deviceAddress: String, gestureDate: Date, gestureAdded: (Boolean) -> Unit) {
        executeTransaction { realm ->
            val bandAppData =
                    realm.where(BandAppData::class.java).equalTo("bandSerialNumber", deviceAddress).findFirst()!!
            gestureAdded(bandAppData.addPullEvent(gestureDate))
        }
    }

    fun deleteGesture(deviceAddress: String, gestureDate: Date) {
        executeTransaction { realm ->
            val bandAppData =
                    realm.where(BandAppData::class.java).equalTo("bandSerialNumber", deviceAddress).findFirst()!!
            bandAppData.deletePullEvent(gestureDate)
        }
    }

    fun addBandName(deviceAddress: String, nickname: String) {
        executeTransaction { realm ->
            val bandAppData =
                    realm.where(BandAppData::class.java).equalTo("bandSerialNumber", deviceAddress).findFirst()!!
            bandAppData.bandName = nickname
        }
    }

    fun deleteBand(deviceAddress: String, deleteComplete: () -> Unit) {
        executeTransaction { realm ->
            val bandAppData =
                    realm.where(BandAppData::class.java).equalTo("bandSerialNumber", deviceAddress).findFirst()!!
            bandAppData.deleteFromRealm()
            // Called inside the transaction, so it runs before the delete is committed.
            deleteComplete()
        }
    }

    fun addBandSerial(deviceAddress: String, serial: String, saveComplete: () -> Unit) {
        executeTransaction { realm ->
            val bandAppData =
                    realm.where(BandAppData::class.java).equalTo("bandSerialNumber", deviceAddress).findFirst()!!
            bandAppData.serial = serial
            saveComplete()
        }
    }

    fun setAutoSyncFlag(deviceAddress: String, flag: Boolean, saveComplete: () -> Unit) {
        executeTransaction { realm ->
            val bandAppData =
                    realm.where(BandAppData::class.java).equalTo("bandSerialNumber", deviceAddress).findFirst()!!
            bandAppData.setAutoAsyncLogDataEnabled(flag)
            saveComplete()
        }
    }

    /**
     * Runs the transaction on an instance that is closed once it ends.
     */
    private fun executeTransaction(transaction: (Realm) -> Unit) {
        // use closes the instance even when the transaction throws.
        Realm.getInstance(config).use { it.executeTransaction(transaction) }
    }
}
