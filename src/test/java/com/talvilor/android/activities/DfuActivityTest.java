/*
 * Drives DfuActivity through firmware updates under Robolectric, with RxJava's computation
 * scheduler replaced by one TestScheduler so the screen's 3 s waits end only when the test moves
 * the clock. An assembly hook counts each SingleTimer built, and passNextTimer waits until that
 * count reaches the next expected wait before advancing, so time never moves before the screen has
 * scheduled its wait. Service starts are read back from the application shadow. Library reports go
 * out as local broadcasts addressed to MAC, and the main looper is idled after each one. setUp
 * installs the hooks and tearDown removes them, so no test sees another's scheduler.
 */
package com.talvilor.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvilor.android.Bands;
import com.talvilor.android.Constants;
import com.talvilor.android.R;
import com.talvilor.android.band.SimulatedBand;
import com.talvilor.android.services.DfuService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.internal.operators.single.SingleTimer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The firmware update screen against the band stand-in. The DFU library's service is not run:
 * the test reads the Intent that starts it and sends the reports the library would send.
 */
@RunWith(RobolectricTestRunner.class)
public class DfuActivityTest {

    /**
     * The band most tests update, and the address every report from send carries.
     */
    private static final String MAC = "C0:FF:EE:00:00:09";

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Returned for every computation scheduler once setUp runs, so a timer scheduled there fires
     * only on advanceTimeBy.
     */
    private final TestScheduler clock = new TestScheduler();
    /** The screen's 3 s waits: how many it started, how many the test let pass. */
    private final AtomicInteger timersStarted = new AtomicInteger();
    /**
     * Read and written only on the test thread by passNextTimer, so a plain int is enough, unlike
     * the counter the hook bumps.
     */
    private int timersPassed;

    @Before
    public void setUp() {
        // Installed before any activity is built, so the screen's timers are created on the test
        // clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // Single.timer assembles a SingleTimer, so counting those counts the screen's waits; the
        // Single is returned unchanged and the hook only observes.
        RxJavaPlugins.setOnSingleAssembly(single -> {
            if (single instanceof SingleTimer) {
                timersStarted.incrementAndGet();
            }
            return single;
        });
        Bands.prepareBluetooth();
    }

    @After
    public void tearDown() {
        // Drops both hooks so later tests in the same JVM get real schedulers and no counting.
        RxJavaPlugins.reset();
    }

    @Test
    public void oldFirmwareBandIsUpdatedWithTheBundledImageAndTheLibraryReportsShow() {
        // Firmware 0.13.2 with battery 26 goes through to the update; the same band at 25 is
        // stopped in the low-battery test.
        new SimulatedBand(MAC, "Talvi", "C0FFEE000009", "0.13.2", 26, false).advertise();
        DfuActivity activity = open(MAC);
        // The first wait leads to the battery check and the second to the service start, as the
        // low-battery test shows by stopping after one.
        passNextTimer();
        passNextTimer();

        // peek leaves the Intent queued, so updateStartedFor on the next check consumes this same
        // start.
        Intent service = shadowOf(application).peekNextStartedService();
        assertEquals(DfuService.class.getName(), service.getComponent().getClassName());
        assertEquals(MAC, updateStartedFor());
        // A band on 0.13.2 gets the bundled v_0_14_25 image as a ZIP resource rather than a file
        // path.
        assertEquals(R.raw.v_0_14_25, service.getIntExtra(DfuBaseService.EXTRA_FILE_RES_ID, 0));
        assertEquals(DfuBaseService.MIME_TYPE_ZIP, service.getStringExtra(DfuBaseService.EXTRA_FILE_MIME_TYPE));

        // The library's special progress constants each map to their own status text, separate
        // from 0 to 100 upload percentages.
        progress(DfuBaseService.PROGRESS_CONNECTING, 1);
        assertEquals(application.getString(R.string.connect_band), status(activity));
        progress(DfuBaseService.PROGRESS_STARTING, 1);
        assertEquals(application.getString(R.string.start_update), status(activity));
        // With one part, a percentage shows plain uploading text and moves the bar to that value.
        progress(40, 1);
        assertEquals(application.getString(R.string.dfu_status_uploading), status(activity));
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.update_band_progress)).getProgress());
        // With 2 parts the status adds part 1 of 2 and the percent, giving "Updating part 1 of 2
        // (40%)".
        progress(40, 2);
        assertEquals("Updating part 1 of 2 (40%)", status(activity));
        // The exit button stays hidden until the library reports completion.
        assertEquals(View.INVISIBLE, exit(activity));
        progress(DfuBaseService.PROGRESS_COMPLETED, 1);
        assertEquals(application.getString(R.string.dfu_status_completed), status(activity));
        assertEquals(View.VISIBLE, exit(activity));
        activity.findViewById(R.id.exit_update_complete).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorsRestartTheUpdateFiveTimesThenTheErrorShows() {
        // startUpdate has passed both waits, so the service has started once.
        DfuActivity activity = startUpdate().get();
        assertEquals(MAC, updateStartedFor());
        progress(DfuBaseService.PROGRESS_CONNECTING, 1);

        // Each of five disconnects starts another 3 s wait, after which the service is started
        // again for MAC while exit stays hidden.
        for (int restart = 1; restart <= 5; restart++) {
            error();
            passNextTimer();
            assertEquals(MAC, updateStartedFor());
            assertEquals(View.INVISIBLE, exit(activity));
        }
        // The sixth error exhausts the restarts: 3 s later no start follows and the error text and
        // exit button show.
        error();
        // The clock moves without passNextTimer, whose wait on timersStarted expects one more
        // timer to be created.
        clock.advanceTimeBy(3, TimeUnit.SECONDS);
        assertNull(updateStartedFor());
        assertEquals(application.getString(R.string.error_update_text), status(activity));
        assertEquals(View.VISIBLE, exit(activity));
    }

    @Test
    public void lowBatteryStopsButNoConnectionOrAFailedReadStillUpdates() {
        new SimulatedBand(MAC, "Talvi", "C0FFEE000009", "0.13.2", 25, false).advertise();
        DfuActivity low = open(MAC);
        passNextTimer();
        // Polled because the battery status appears only after the band is read following the
        // first wait.
        Bands.waitFor(() -> low.findViewById(R.id.battery_status).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, exit(low));
        // A further 3 s still starts nothing, so low battery stops before the second wait's start.
        clock.advanceTimeBy(3, TimeUnit.SECONDS);
        assertNull(updateStartedFor());
        // With no update running, back finishes at once, without the abort question.
        low.onBackPressed();
        assertTrue(low.isFinishing());

        // a band waiting for firmware has no battery to read
        String dfuOnly = "C0:FF:EE:00:00:0A";
        // The band is read as waiting for firmware and the update still starts after both waits,
        // despite no battery reading.
        new SimulatedBand(dfuOnly, "DfuTarg", "C0FFEE00000A", "0.13.2", 100, true).advertise();
        open(dfuOnly);
        passNextTimer();
        passNextTimer();
        assertEquals(dfuOnly, updateStartedFor());

        // With the adapter off no battery can be read, yet the update still starts after both
        // waits.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open(MAC);
        passNextTimer();
        passNextTimer();
        assertEquals(MAC, updateStartedFor());
    }

    @Test
    public void backDuringAnUpdateAsksBeforeAbortingAndTheNotificationOpensTheAppAtItsStart() {
        DfuActivity activity = startUpdate().get();
        progress(DfuBaseService.PROGRESS_CONNECTING, 1);
        List<Integer> actions = new ArrayList<>();
        // Collects EXTRA_ACTION from every BROADCAST_ACTION the screen sends toward the library;
        // registered after the start so only back-button actions count.
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getIntExtra(DfuBaseService.EXTRA_ACTION, 0));
            }
        }, new IntentFilter(DfuBaseService.BROADCAST_ACTION));

        activity.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to abort?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Declining keeps the screen open and sends nothing to the library.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Delivers any broadcast the click posted, so the empty check is meaningful.
        settle();
        assertFalse(activity.isFinishing());
        assertTrue(actions.isEmpty());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
        assertEquals(List.of(DfuBaseService.ACTION_ABORT), actions);

        // getNotificationTarget is protected in DfuBaseService, so ReflectionHelpers calls it on a
        // built service.
        assertEquals(DfuNotificationActivity.class, ReflectionHelpers.callInstanceMethod(
                Robolectric.buildService(DfuService.class).get(), "getNotificationTarget"));
        // the app not running: the notification's activity is the task's root
        DfuNotificationActivity notStarted = Robolectric.buildActivity(DfuNotificationActivity.class).setup().get();
        Intent splash = shadowOf(notStarted).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(notStarted.isFinishing());
        ActivityController<DfuNotificationActivity> running = Robolectric.buildActivity(DfuNotificationActivity.class);
        // Marked as not the task root before setup, so onCreate sees the app running, starts
        // nothing and only finishes.
        shadowOf(running.get()).setIsTaskRoot(false);
        running.setup();
        assertNull(shadowOf(running.get()).getNextStartedActivity());
        assertTrue(running.get().isFinishing());
    }

    @Test
    public void backDuringTheFirstWaitStartsNoUpdate() {
        new SimulatedBand(MAC, "Talvi", "C0FFEE000009", "0.13.2", 80, false).advertise();
        ActivityController<DfuActivity> screen = screen(MAC);
        screen.get().onBackPressed();
        // The screen is destroyed before its first wait has elapsed.
        screen.pause().stop().destroy();

        // Two 3 s steps cover both waits, with real time between them for a battery read that
        // would run off the test clock.
        clock.advanceTimeBy(3, TimeUnit.SECONDS);
        // time for the battery read, had it started
        long read = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(500);
        Bands.waitFor(() -> System.nanoTime() > read);
        clock.advanceTimeBy(3, TimeUnit.SECONDS);
        settle();
        assertNull(updateStartedFor());
    }

    @Test
    public void returningToTheScreenStartsNoSecondUpdate() {
        // After startUpdate, timersStarted is 2, one per wait.
        ActivityController<DfuActivity> screen = startUpdate();
        assertEquals(MAC, updateStartedFor());

        // away before the library's first report
        screen.pause().resume();
        // Resuming starts no new wait, so the count stays at the two from the first start.
        assertEquals(2, timersStarted.get());
        progress(DfuBaseService.PROGRESS_COMPLETED, 1);
        assertEquals(application.getString(R.string.dfu_status_completed), status(screen.get()));
        // away once it completed
        screen.pause().resume();
        // Nor does resuming after completion, which would otherwise start the update again.
        assertEquals(2, timersStarted.get());
    }

    /** A band with the current firmware nearby, the screen open and its two 3 s waits passed. */
    private ActivityController<DfuActivity> startUpdate() {
        new SimulatedBand(MAC, "Talvi").advertise();
        ActivityController<DfuActivity> screen = screen(MAC);
        passNextTimer();
        passNextTimer();
        return screen;
    }

    private DfuActivity open(String macAddress) {
        return screen(macAddress).get();
    }

    private ActivityController<DfuActivity> screen(String macAddress) {
        Intent intent = new Intent(application, DfuActivity.class).putExtra(Constants.DEVICE_ADDRESS, macAddress);
        // setup runs create, start and resume, so the screen's first wait is scheduled before this
        // returns.
        return Robolectric.buildActivity(DfuActivity.class, intent).setup();
    }

    /** Waits until the screen started its next 3 s wait, then lets it pass. */
    private void passNextTimer() {
        // Pre-increment makes the n-th call wait for n timers, e.g. the second call in a test
        // waits until timersStarted is at least 2.
        int next = ++timersPassed;
        Bands.waitFor(() -> timersStarted.get() >= next);
        // Exactly one wait's length, then settle runs the main-looper work the timer posted.
        clock.advanceTimeBy(3, TimeUnit.SECONDS);
        settle();
    }

    /** As the library reports progress. */
    private void progress(int progress, int partsTotal) {
        // The current part is always 1; only partsTotal decides whether the status shows part
        // text.
        send(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DATA, progress)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1)
                .putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, partsTotal));
    }

    /** As the library reports a lost connection. */
    private void error() {
        // A disconnect of the generic error type, which the screen answers with a restart while
        // restarts remain.
        send(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER));
    }

    private void send(Intent report) {
        report.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC);
        // LocalBroadcastManager delivers through the main looper's handler, so the report reaches
        // the screen only when settle idles it.
        LocalBroadcastManager.getInstance(application).sendBroadcast(report);
        settle();
    }

    /** The band address of the next DfuService start, null when none. */
    private String updateStartedFor() {
        // get consumes the queued start, so repeated calls step through starts and null means none
        // remain.
        Intent service = shadowOf(application).getNextStartedService();
        return service == null ? null : service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
    }

    private static int exit(DfuActivity activity) {
        return activity.findViewById(R.id.exit_update_complete).getVisibility();
    }

    private static String status(DfuActivity activity) {
        return ((TextView) activity.findViewById(R.id.progress_bar_status)).getText().toString();
    }

    private static void settle() {
        // Runs every task due on the main looper, including posted broadcasts and timer results.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
