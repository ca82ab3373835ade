package com.talvilor.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talvilor.android.Constants;
import com.talvilor.android.R;
import com.talvilor.android.fragments.AboutTermsFragment;
import com.talvilor.android.fragments.FragmentUpdateListener;
import com.talvilor.android.fragments.ICBluetoothFragment;
import com.talvilor.android.fragments.MainMeFragment;

/**
 * The main screen: Me, Bands and About, switched by the buttons along the bottom. Each screen is
 * added the first time it is shown and afterwards only hidden and shown, so it keeps its state
 * (the Bands list stays alive while Me is shown and can be rebuilt from there).
 */
public class MainActivity extends AppCompatActivity
        implements MainMeFragment.MainMeBandSelectedListener,
        ICBluetoothFragment.OnBluetoothFragmentListener,
        AboutTermsFragment.OnFragmentInteractionListener {

    private static final String TAG_ME = "me";
    private static final String TAG_BANDS = "bands";
    private static final String TAG_ABOUT = "about";

    private MainMeFragment meFragment;
    private ICBluetoothFragment bandsFragment;
    private AboutTermsFragment aboutFragment;
    private Fragment currentScreen;

    private Button meButton;
    private Button bandsButton;
    private Button aboutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // After a recreation the fragment manager has restored the screens already added, with
        // their hidden flags; those are reused instead of adding new ones.
        FragmentManager fragmentManager = getSupportFragmentManager();
        meFragment = (MainMeFragment) fragmentManager.findFragmentByTag(TAG_ME);
        if (meFragment == null) {
            meFragment = MainMeFragment.Companion.newInstance();
        }
        bandsFragment = (ICBluetoothFragment) fragmentManager.findFragmentByTag(TAG_BANDS);
        if (bandsFragment == null) {
            bandsFragment = ICBluetoothFragment.newInstance();
        }
        aboutFragment = (AboutTermsFragment) fragmentManager.findFragmentByTag(TAG_ABOUT);
        if (aboutFragment == null) {
            aboutFragment = AboutTermsFragment.newInstance();
        }

        meButton = findViewById(R.id.main_me_button);
        bandsButton = findViewById(R.id.main_bands_button);
        aboutButton = findViewById(R.id.main_about_button);
        meButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(meFragment, TAG_ME);
            }
        });
        bandsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(bandsFragment, TAG_BANDS);
            }
        });
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(aboutFragment, TAG_ABOUT);
            }
        });

        if (savedInstanceState == null) {
            showScreen(meFragment, TAG_ME);
        } else {
            for (Fragment screen : new Fragment[]{meFragment, bandsFragment, aboutFragment}) {
                if (screen.isAdded() && !screen.isHidden()) {
                    currentScreen = screen;
                }
            }
            updateButtons();
        }
    }

    /**
     * Hides the screen shown now and shows the given one, adding it on its first use, then asks it
     * to refresh.
     */
    private void showScreen(Fragment screen, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentScreen != null) {
            transaction.hide(currentScreen);
        }
        if (screen.isAdded()) {
            transaction.show(screen);
        } else {
            transaction.add(R.id.main_screen_container, screen, tag);
        }
        transaction.commit();
        currentScreen = screen;
        updateButtons();
        ((FragmentUpdateListener) screen).updateFragment();
    }

    /**
     * The button of the screen shown is disabled, which also marks it.
     */
    private void updateButtons() {
        meButton.setEnabled(currentScreen != meFragment);
        bandsButton.setEnabled(currentScreen != bandsFragment);
        aboutButton.setEnabled(currentScreen != aboutFragment);
    }

    /**
     * Called by the Me screen after a band was deleted from the database. The Bands screen has no
     * list before it is first shown; it builds one then.
     */
    public void bluetoothBandUpdates() {
        if (bandsFragment.isAdded()) {
            bandsFragment.bandDeletedFromDatabase();
        }
    }

    @Override
    public void mainMeBandSelected(String serialNumber, String hand, String detailTitle) {
        Intent intent = new Intent(this, BandGestureGraphActivity.class);
        intent.putExtra(Constants.DEVICE_ADDRESS, serialNumber);
        intent.putExtra(Constants.BAND_HAND, hand);
        intent.putExtra(Constants.BAND_GESTURE_DETAIL_TITLE, detailTitle);
        startActivity(intent);
    }

    @Override
    public void moveToSelectHandFragment(String storedMacAddress) {
        Intent intent = new Intent(this, InitialCalibrationActivity.class);
        intent.putExtra(Constants.INITIAL_CALIB_SEGMENT, Constants.ADD_BAND);
        intent.putExtra(Constants.ADD_PULL_AREA_DEVICE, storedMacAddress);
        startActivity(intent);
    }

    @Override
    public void moveToBandDetailsFragment(String storedMacAddress) {
        Intent intent = new Intent(this, ManageDeviceActivity.class);
        intent.putExtra(Constants.ADD_PULL_AREA_DEVICE, storedMacAddress);
        startActivity(intent);
    }

    @Override
    public void moveToUpdateBand(String macAddress) {
        Intent intent = new Intent(this, DfuActivity.class);
        intent.putExtra(Constants.DEVICE_ADDRESS, macAddress);
        startActivity(intent);
    }

    /**
     * The About screen never calls this.
     */
    @Override
    public void sendNote() {

    }
}
