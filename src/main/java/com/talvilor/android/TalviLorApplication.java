/*
 * Sets up process-wide services when the app process starts: leak detection, crash reporting, the
 * Realm database, preferences, logging trees, the DFU notification channel and a Dagger component
 * for Bluetooth access. Firebase logging is an optional extra Timber tree, planted at start when a
 * stored flag is on and switchable later through enableFirebaseLogging and disableFirebaseLogging.
 */
package com.talvilor.android;

import android.app.Application;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.talvilor.android.logger.CrashlyticsLogger;
import com.talvilor.android.logger.FirebaseLogger;
import com.talvilor.android.rx.DaggerRxBluetoothComponent;
import com.talvilor.android.rx.IRxBluetoothComponent;
import com.talvilor.android.rx.RxBluetoothModule;
import com.squareup.leakcanary.LeakCanary;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;

import no.nordicsemi.android.dfu.DfuServiceInitiator;

import timber.log.Timber;

public class  TalviLorApplication extends Application {

    private IRxBluetoothComponent rxBluetoothComponent;
    private Timber.Tree firebaseTree;

    @Override
    public void onCreate() {
        super.onCreate();
        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        LeakCanary.install(this);

        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());

        Realm.init(this);

        // Must come before the getInstance call below, which returns null until this has run.
        PreferencesHelper.initialize(getApplicationContext());

        // Planted before the first Timber.d here, so startup logs have a tree to reach.
        Timber.plant(new CrashlyticsLogger());

        // The flag reads as false when never saved, so Firebase logging stays off until it has
        // been stored as true.
        if (PreferencesHelper.getInstance().getBooleanInSharedPreferences("enableFirebaseLogging")) {
            enableFirebaseLogging();
        }

        Timber.d("STARTING APPLICATION");

        // Notification channels exist only from API 26, so older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(this);
        }

        this.rxBluetoothComponent = createComponent(new AndroidModule(getApplicationContext()));

    }

    protected IRxBluetoothComponent createComponent(final AndroidModule androidModule) {
        return DaggerRxBluetoothComponent.builder()
                .rxBluetoothModule(new RxBluetoothModule(getApplicationContext()))
                .build();
    }

    /**
     * Null until onCreate has reached its last step.
     */
    public IRxBluetoothComponent getRxBluetoothComponent() {
        return this.rxBluetoothComponent;
    }

    /**
     * With no signed-in user, planting waits until anonymous sign-in completes; otherwise the tree
     * is planted at once.
     */
    public void enableFirebaseLogging() {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            FirebaseAuth.getInstance().signInAnonymously()
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            initializeAndPlantTree();
                        }
                    });
        } else {
            initializeAndPlantTree();
        }
    }

    public void disableFirebaseLogging() {
        if (firebaseTree != null) {
            Timber.uproot(firebaseTree);
            firebaseTree = null;
        }
    }

    private void initializeAndPlantTree() {
        // The null check keeps repeated enable calls from planting a second tree.
        if (firebaseTree == null) {
            firebaseTree = new FirebaseLogger(FirebaseAuth.getInstance().getCurrentUser().getUid());
            Timber.plant(firebaseTree);
        }
    }
}
