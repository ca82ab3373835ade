/*
 * Hosts the band management screen. It shows a device list fragment and later a device details
 * fragment, and carries out the actions those fragments request through their listener interfaces.
 * Each Bluetooth action asks the injected holder for a connection by address. Once the callback
 * hands over an RxBleConnection, the action reads or writes a band characteristic. Calibration and
 * gesture edits go to other activities started for a result. The nickname and snooze subscriptions
 * are collected in a CompositeDisposable that lives from onStart to onStop.
 */
package com.talvilor.android.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import com.talvilor.android.BluetoothPayloads
import com.talvilor.android.Constants
import com.talvilor.android.TalviLorApplication
import com.talvilor.android.PreferencesHelper
import com.talvilor.android.R
import com.talvilor.android.database.dao.PullAreaChoiceDetails
import com.talvilor.android.database.realm.BandAppDataHelper
import com.talvilor.android.fragments.DeviceDetailsFragment
import com.talvilor.android.fragments.DeviceFragment
import com.talvilor.android.rx.IRxBluetoothHolder
import com.talvilor.android.rx.RxBluetoothHolder
import com.polidea.rxandroidble2.RxBleConnection
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import timber.log.Timber
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.util.Arrays
import javax.inject.Inject

class ManageDeviceActivity : AppCompatActivity(),
    DeviceFragment.OnDeviceFragmentListener,
    DeviceDetailsFragment.OnFragmentInteractionListener {

  /**
   * Set by the rxBluetoothComponent injection in onCreate. Reading it before that throws
   * UninitializedPropertyAccessException.
   */
  @Inject
  lateinit var bluetoothHolder: IRxBluetoothHolder

  /**
   * Created in onStart and cleared in onStop. The !! uses in setBandNickname and getSnoozeDuration
   * throw if either runs before the first onStart.
   */
  private var compositeDisposable: CompositeDisposable? = null

  /**
   * The two values are request codes passed to startActivityForResult, one per launched activity.
   */
  companion object {
    private var INITIAL_CALIBRATION_ACTIVITY = 1
    private var MANAGE_GESTURE_ACTIVITY = 2
    /**
     * Runs when the class is first initialized, before any instance exists. It turns on AppCompat
     * loading of vector drawables from resources for every screen after it.
     */
    init {
      AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    (application as TalviLorApplication).rxBluetoothComponent.inject(this)

    setContentView(R.layout.activity_manage_device)

    // Set the toolbar
    val toolbar = findViewById<Toolbar>(R.id.manage_device_toolbar)

    setSupportActionBar(toolbar)
    // The title is set after setSupportActionBar, so it lands on the toolbar rather than a default
    // action bar.
    supportActionBar?.run {
      title = "Manage Keen" /* Set properties of ActionBar */
      setDisplayHomeAsUpEnabled(true)
    }

    // skipToDeviceDetails is false when the extra is missing, and pullAreaDevice may be null. A
    // recreated activity keeps the fragments it had, so the device fragment is added only once.
    if (savedInstanceState == null) this.intent?.let { intent ->
      val fragment = DeviceFragment.newInstance(intent.getStringExtra("pullAreaDevice"), null,
          intent.getBooleanExtra("skipToDeviceDetails", false))
      supportFragmentManager.beginTransaction().replace(
          R.id.manage_device_container, fragment).commit()
    }
  }

  override fun onStart() {
    super.onStart()
    // A fresh container on each start, so subscriptions added after a restart are tracked again.
    compositeDisposable = CompositeDisposable()
  }

  override fun onStop() {
    // clear() disposes the nickname read and snooze write still in flight. Writes started with a
    // bare subscribe, as in deleteBand and deleteFromBand, are not in it and keep running.
    compositeDisposable!!.clear()
    super.onStop()
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      // The up arrow behaves like Back. With the details fragment on the back stack it returns to
      // the device list; otherwise it finishes the activity.
      android.R.id.home -> {
        onBackPressed()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  override fun connectBand(deviceAddress: String) {

  }

  /**
   * Launches calibration with ADD_PULL_AREA and the band's address and side. The result comes back
   * under INITIAL_CALIBRATION_ACTIVITY.
   */
  override fun loadPullAreaCalibration(deviceAddress: String, side: String) {
    val intent = Intent(this, InitialCalibrationActivity::class.java).apply {
      putExtra("pullAreaIntent", Constants.ADD_PULL_AREA)
      putExtra("pullAreaDevice", deviceAddress)
      putExtra("pullAreaSide", side)
    }

    startActivityForResult(intent, INITIAL_CALIBRATION_ACTIVITY)
  }

  override fun deleteBand(deviceAddress: String) {
    // The delete is a write of band data rather than a command. The payload combines BAND_NONE
    // with throttling turned off.
    bluetoothHolder.getConnection(deviceAddress, object : RxBluetoothHolder.BleConnectionCallback {
      override fun connectionReady(connection: RxBleConnection) {
        connection.writeCharacteristic(
            Constants.BAND_DATA_CHAR,
            BluetoothPayloads.getExtraBandDataPayload(
                Constants.BAND_NONE,
                Constants.THROTTLE_DURATION_OFF,
                4))
            .observeOn(AndroidSchedulers.mainThread())
            // Disconnecting, removing the configured-devices entry and finishing wait for the
            // write to end, so the delete command reaches the band first.
            .doFinally {
              bluetoothHolder.disconnect(deviceAddress)

              PreferencesHelper.getInstance().deleteFromStringSet("configured_devices", deviceAddress)

              this@ManageDeviceActivity.finish()
            }
            .subscribe(
                { bytes ->
                  Timber.d("Delete hand called with: bytes = [${Arrays.toString(bytes)}]")
                },
                { throwable -> Timber.e(throwable, "Delete hand failed") }
            )
      }
    })
  }

  override fun setBandNickname(bandAddress: String, nickname: String) {
    bluetoothHolder.getConnection(bandAddress, object : RxBluetoothHolder.BleConnectionCallback {
      override fun connectionReady(connection: RxBleConnection) {
        compositeDisposable!!.add(
            connection.readCharacteristic(Constants.BAND_DATA_CHAR)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { readBandData ->
                      Timber.d("Current band data: " + Arrays.toString(readBandData))
                      // Any failure from the read, copy or buffer steps goes to the outer read
                      // error handler or crashes. The catch below only covers the encoding
                      // exception.
                      try {
                        // Band data is 20 bytes: bytes 0–7 keep the current data (hand and
                        // vibration limit), and the nickname starts at byte 8. That leaves 12 bytes
                        // for the UTF-8 nickname, e.g. "Keen" fills bytes 8–11 and bytes 12–19
                        // stay zero. A longer nickname is cut to the whole characters that fit.
                        val newBandData = ByteBuffer.allocate(20)

                        // Keep the first 8 bytes of the current band data
                        val buffer = ByteArray(8)
                        // A read result under 8 bytes throws IndexOutOfBoundsException here.
                        readBandData.copyInto(buffer, 0, 0, 8)
                        // After this put the buffer position is 8, so the nickname is written
                        // starting at byte 8.
                        newBandData.put(buffer)

                        // Get the new Nickname
                        val nicknameBytes = nickname.toByteArray(charset("UTF-8"))

                        // Add it to the rest of the byte buffer, up to a character's first byte
                        var nicknameLength = minOf(nicknameBytes.size, 12)
                        // Steps back while the cut would land on a UTF-8 continuation byte
                        // (10xxxxxx). For example, 11 ASCII letters plus "é" (C3 A9) is 13 bytes.
                        // The limit starts at 12, byte 12 is A9, so it drops to 11. Byte 11 is C3,
                        // a lead byte, so the loop stops and 11 bytes are written. For "Keen" the
                        // limit is 4 and the loop never runs.
                        while (nicknameLength < nicknameBytes.size && (nicknameBytes[nicknameLength].toInt() and 0xC0) == 0x80) nicknameLength--
                        newBandData.put(nicknameBytes, 0, nicknameLength)

                        // Write the new band data to the band
                        val writeBandData = newBandData.array()
                        // array() returns the whole 20-byte backing array whatever the position.
                        // Unused nickname bytes go out as zeros.
                        Timber.d("New band data: " + Arrays.toString(writeBandData))
                        // This write is not added to compositeDisposable. The full nickname
                        // string, not the truncated bytes, is saved to the phone database, and
                        // only after the write succeeds.
                        connection.writeCharacteristic(Constants.BAND_DATA_CHAR, writeBandData)
                            .subscribe(
                                { writeData ->
                                  Timber.d("Write Band Data completed: " + Arrays.toString(writeData))
                                  // Update the band name in the TalviLor phone database
                                  BandAppDataHelper.addBandName(bandAddress, nickname)
                                },
                                { throwable -> Timber.e(throwable, "Error reading band data") }
                            )
                      } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                      }
                    },
                    { throwable -> Timber.e(throwable, "Error reading band data for nickname: $throwable") }

                ))

        // This logs as soon as the read is subscribed, before the band answers.
        Timber.d("Reading band data for nickname completed.")
      }
    })
  }

  /**
   * Sends a get-snooze command on COMMAND_CHAR and logs the bytes written. The method returns
   * nothing.
   */
  override fun getSnoozeDuration(bandAddress: String) {
    bluetoothHolder.getConnection(bandAddress, object : RxBluetoothHolder.BleConnectionCallback {
      override fun connectionReady(connection: RxBleConnection) {
        compositeDisposable!!.add(
            connection.writeCharacteristic(Constants.COMMAND_CHAR, BluetoothPayloads.getGetSnoozeDurationPayload())
                .subscribe(
                    { bytes -> Timber.d("Get Snooze duration called with bytes: ${Arrays.toString(bytes)}") },
                    { throwable -> Timber.e("Error getting snooze duration") }))
      }
    })
  }

  /**
   * pullAreaIndexInBand picks the gesture slot on the band. The write runs outside
   * compositeDisposable and only logs its outcome; no local record is touched.
   */
  private fun deleteFromBand(deviceAddress: String, pullAreaIndexInBand: Int) {
    bluetoothHolder.getConnection(deviceAddress, object : RxBluetoothHolder.BleConnectionCallback {
      override fun connectionReady(connection: RxBleConnection) {
        connection
            .writeCharacteristic(
                Constants.COMMAND_CHAR,
                BluetoothPayloads.getDeleteGesturePayload(pullAreaIndexInBand))
            .subscribe(
                { bytes ->
                  Timber.d("Delete gesture called with: bytes = [${Arrays.toString(bytes)}]")
                },
                { throwable -> Timber.e("Error with delete gesture call") }
            )
      }
    })
  }

  /**
   * Copies every field of the choice into extras. The receiver sees the values as they were at
   * launch, and the result returns under MANAGE_GESTURE_ACTIVITY.
   */
  override fun manageGesture(deviceAddress: String, pullAreaChoiceDetails: PullAreaChoiceDetails) {
    val intent = Intent(this, ManageGestureActivity::class.java).apply {
      putExtra("pullAreaDevice", deviceAddress)
      putExtra("pullAreaId", pullAreaChoiceDetails.pullAreaId)
      putExtra("pull_area_nickname", pullAreaChoiceDetails.gestureNickname)
      putExtra("pullAreaIndexInBand", pullAreaChoiceDetails.pullAreaIndex)
      putExtra("pullAreaChoicesId", pullAreaChoiceDetails.pullAreaChoicesId)
      putExtra("pullAreaIsEnabled", pullAreaChoiceDetails.isPullAreaEnabled)
      putExtra("pullAreaIntensity", pullAreaChoiceDetails.pullAreaIntensity)
      putExtra("pullAreaGestureConfiguration", pullAreaChoiceDetails.gestureConfiguration)
      putExtra("pullAreaGestureGravity", pullAreaChoiceDetails.gestureGravity)
    }

    startActivityForResult(intent, MANAGE_GESTURE_ACTIVITY)
  }

  /**
   * Only the band-side delete is issued here, using the choice's slot index.
   */
  override fun deleteGesture(deviceAddress: String, pullAreaChoiceDetails: PullAreaChoiceDetails) {
    deleteFromBand(deviceAddress, pullAreaChoiceDetails.pullAreaIndex)
  }

  /**
   * addToBackStack lets Back or the up arrow return to the device fragment instead of finishing
   * the activity.
   */
  override fun loadBandDetailsPage(serialNumber: String, bandName: String, deviceAddress: String, firmwareVersion: String, pullAreaCount: Int) {
    val fragment = DeviceDetailsFragment.newInstance(serialNumber, bandName, deviceAddress, firmwareVersion, pullAreaCount)
    supportFragmentManager.beginTransaction().replace(
        R.id.manage_device_container,
        fragment)
        .addToBackStack(null)
        .commit()
  }

}
