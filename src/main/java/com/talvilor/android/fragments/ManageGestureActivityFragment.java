/*
 * Lets the user view and change the settings of one gesture area: enabled switch, nickname, motion
 * tolerance, posture range and deletion. newInstance packs the values into the argument bundle,
 * and onCreate unpacks them into a GestureState bound to the host activity as
 * OnManageGestureFragmentListener. Most control handlers write to that state and then call
 * updateUi, which redraws the controls from it, so a handler must change the state before
 * refreshing. On resume, a highlight on the sensitivity description plays until a stored
 * preference flag records that it has been shown.
 */
package com.talvilor.android.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.talvilor.android.Constants;
import com.talvilor.android.PreferencesHelper;
import com.talvilor.android.PullAreaHelper;
import com.talvilor.android.R;
import com.talvilor.android.states.GestureState;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * A fragment for user to manage a pull area.
 */
public class ManageGestureActivityFragment extends Fragment {

    private static final String TAG = ManageGestureActivityFragment.class.getName();

    /**
     * Created in onCreate only when arguments exist, and the listeners and updateUi read it
     * without a null check, so the fragment has to be built through newInstance.
     */
    private GestureState state;
    private SwitchCompat gestureEnabled;
    private ImageView areaImageIcon;
    private TextView areaName;
    private EditText nickNameValueEdit;
    private TextView motionSensitivityDescription;
    /**
     * Loaded from shared preferences in each onResume; showCoachMark returns early when it is
     * true.
     */
    private boolean hasCoachMarkBeenShown;

    private SeekBar motionSensitivity;
    private TextView motionSensitivityLabel;
    private Button keenSettingsButton;
    private Button nicknameEditSave;
    private ViewSwitcher nicknameViewSwitcher;
    private Button decreaseMotionButton;
    private Button increaseMotionButton;

    private RadioGroup postureRangeGroup;
    private Button deleteArea;

    /**
     * The values go into the argument bundle so a fragment recreated by the system gets the same
     * values; each key here must match the key read in onCreate.
     */
    public static ManageGestureActivityFragment newInstance(int gestureId, int gestureIndex,
                                                            String nickname,
                                                            final boolean isEnabled,
                                                            int gestureIntensity,
                                                            int gestureConfiguration,
                                                            int gestureGravity) {
        ManageGestureActivityFragment fragment = new ManageGestureActivityFragment();
        Bundle args = new Bundle();
        args.putInt("pullAreaId", gestureId);
        args.putInt("pullAreaIndexInBand", gestureIndex);
        args.putString("pull_area_nickname", nickname);
        args.putBoolean("pullAreaIsEnabled", isEnabled);
        args.putInt("pullAreaIntensity", gestureIntensity);
        args.putInt("pullAreaGestureConfiguration", gestureConfiguration);
        args.putInt("pullAreaGestureGravity", gestureGravity);
        fragment.setArguments(args);
        return fragment;
    }

    public ManageGestureActivityFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            // A missing key reads as 0, false or null, and that default is passed into the state
            // as is.
            int gestureId = args.getInt("pullAreaId");
            int gestureIndex = args.getInt("pullAreaIndexInBand");
            String nickname = args.getString("pull_area_nickname");
            final boolean isEnabled = args.getBoolean("pullAreaIsEnabled");
            int gestureIntensity = args.getInt("pullAreaIntensity");
            int gestureConfiguration = args.getInt("pullAreaGestureConfiguration");
            int gravity = args.getInt("pullAreaGestureGravity");

            // The host activity is cast to the listener interface, so a host that does not
            // implement it throws ClassCastException here.
            state = new GestureState((OnManageGestureFragmentListener) getActivity(),
                    gestureIndex, gestureId, nickname, isEnabled,
                    gestureIntensity, gestureConfiguration, gravity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_manage_gesture, container, false);
        areaImageIcon = view.findViewById(R.id.manage_gesture_area_icon);
        areaName = view.findViewById(R.id.manage_gesture_area_name);
        gestureEnabled = view.findViewById(R.id.gesture_enabled);
        // This fires on user toggles and also when updateUi calls setChecked with a different
        // value, because CompoundButton notifies on every change of the checked value.
        gestureEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                state.setGestureEnabledState(isChecked);
            }
        });
        nicknameEditSave = view.findViewById(R.id.nickname_edit_save);
        nickNameValueEdit = view.findViewById(R.id.nickname_value_edit);
        nickNameValueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The hardware Enter key and the keyboard's Done action both go through the save
                // button's click handler, so both behave the same; returning false leaves the
                // event unconsumed for default handling.
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    nicknameEditSave.performClick();
                }
                return false;
            }
        });
        nicknameViewSwitcher = view.findViewById(R.id.nickname_view_switcher);
        nicknameEditSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances the switcher to its next child, so the one button moves between the
                // nickname views before the text is stored and the screen redrawn.
                nicknameViewSwitcher.showNext();
                state.setNickname(nickNameValueEdit.getText().toString());
                //  Then repopulate
                updateUi(state);
            }
        });
        deleteArea = view.findViewById(R.id.delete_area);
        deleteArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Deletion waits for confirmation; only the positive button changes the state and
                // redraws.
                builder.setMessage("This can't be undone. You will have to retrain the area.")
                        .setTitle("Delete Area?")
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                state.deleteArea();
                                updateUi(state);
                            }
                        })
                        .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // dismiss.
                            }
                        });

                AlertDialog dialog = builder.create();
                // A touch outside the dialog does not close it, so the user has to pick a button.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
        motionSensitivityDescription = view.findViewById(R.id.motion_sensitivity_description);

        motionSensitivityLabel = view.findViewById(R.id.current_motion_progress);
        increaseMotionButton = view.findViewById(R.id.increase_motion);
        increaseMotionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps up by 5 only while below 120; starting from 115 the press gives 120, and
                // later presses change nothing and skip the refresh.
                int motionTolerance = state.getGestureMotionTolerance();
                if (motionTolerance < 120) {
                    motionTolerance = motionTolerance + 5;
                    state.setGestureMotionTolerance(motionTolerance);
                    // Refresh the UI.
                    updateUi(state);
                }
            }

        });

        decreaseMotionButton = view.findViewById(R.id.decrease_motion);
        decreaseMotionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int motionTolerance = state.getGestureMotionTolerance();
                // Mirrors the increase step: down by 5 only while above 50, so 55 becomes 50 and
                // the next press is ignored.
                if (motionTolerance > 50) {
                    motionTolerance = motionTolerance - 5;
                    state.setGestureMotionTolerance(motionTolerance);
                    // Refresh the UI.
                    updateUi(state);
                }
            }
        });

        // updateUi at the end of this method rewrites this label, so this text is replaced before
        // the view is returned.
        motionSensitivityLabel.setText(getMotionToleranceForUI(state.getGestureMotionTolerance()) + 1 + "/10");

        postureRangeGroup = view.findViewById(R.id.posture_range_group);
        postureRangeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any id other than the narrow button, including the -1 RadioGroup sends when
                // cleared, selects the wide range.
                if (checkedId == R.id.posture_narrow_button)
                    state.setGestureGravityTolerance(Constants.POSTURE_RANGE_NARROW);
                else
                    state.setGestureGravityTolerance(Constants.POSTURE_RANGE_WIDE);
                // updateUi calls check on this group again; RadioGroup returns early when the id
                // is already checked, so the refresh does not re-enter this listener.
                updateUi(state);
            }
        });

        keenSettingsButton = view.findViewById(R.id.keen_settings_button);
        keenSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                state.goToDeviceDetails();
            }
        });



        // Runs after every listener is attached, so setting the switch and radio group here can
        // invoke their listeners when a value differs from the layout's default.
        updateUi(this.state);

        return view;
    }

    private void keyboardVisibility(boolean shouldShow) {
        // Uses the focused view if there is one, else the fragment's root view, because hiding the
        // keyboard needs a window token from an attached view.
        View view = getActivity().getCurrentFocus();
        if (view == null) {
            view = getView().getRootView();
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (shouldShow) {
            // SHOW_IMPLICIT requests the keyboard without forcing it open.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume so the flag saved by showCoachMark takes effect on later
        // visits.
        hasCoachMarkBeenShown = PreferencesHelper.getInstance().getBooleanInSharedPreferences("first_detection_shown");
        showCoachMark();
    }

    public void showCoachMark() {
        if (hasCoachMarkBeenShown)
            return;

        // The description background fades from white to green over 1500 ms; the 1600 ms timer
        // fires just after that fade ends and reverses it over another 1500 ms.
        final ColorDrawable[] color = {new ColorDrawable(Color.WHITE), new ColorDrawable(Color.GREEN)};
        final TransitionDrawable trans = new TransitionDrawable(color);
        motionSensitivityDescription.setBackground(trans);

        trans.startTransition(1500);
        // Single.timer emits on a background scheduler by default, so the reverse is moved to the
        // main thread, where the drawable may be changed.
        Single.timer(1600L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        trans.reverseTransition(1500);


                    }
                }, new Consumer<Throwable>() {
                    // Supplying an error consumer keeps a failure from going to RxJava's global
                    // error handler; the failure is then ignored and the fade-back does not run.
                    @Override
                    public void accept(Throwable throwable) {

                    }
                });


        // Saved right after the animation starts, so the highlight is shown once even if the user
        // leaves before it ends.
        PreferencesHelper.getInstance().saveBooleanInSharedPreferences("first_detection_shown", true);
    }

    /**
     * Redraws the controls from the given state, so the views do not keep values of their own.
     */
    private void updateUi(GestureState state) {

        areaImageIcon.setImageResource(PullAreaHelper.getAreaIcon(state.getPullAreaId()));
        String name = getString(PullAreaHelper.getAreaText(state.getPullAreaId()));
        // A non-empty nickname is appended in parentheses, e.g. area text Wrist with nickname Tap
        // shows Wrist (Tap); a null or empty nickname leaves the area text alone.
        if(state.getNickname() != null && !state.getNickname().isEmpty()){
            name = name + " (" + state.getNickname() + ")";
        }
        areaName.setText(name);

        gestureEnabled.setChecked(state.isGestureEnabledState());

        // The state picks the button mode: save mode shows Save and opens the keyboard, edit mode
        // shows Edit and hides it; any other value leaves both unchanged.
        switch (state.nicknameEditButtonText) {
            case GestureState.NICKNAME_SAVE:
                nicknameEditSave.setText(R.string.save);
                keyboardVisibility(true);
                break;
            case GestureState.NICKNAME_EDIT:
                nicknameEditSave.setText(R.string.edit);
                keyboardVisibility(false);
                break;
        }
        // The nickname field takes focus on every refresh, whichever control caused it.
        nickNameValueEdit.requestFocus();

        deleteArea.setEnabled(state.isDeleteAllowed());
        Timber.d("Text should set" + (getMotionToleranceForUI(state.getGestureMotionTolerance()) + 1));
        // Shows the tolerance as a 1-based step: 85 gives 85 / 5 - 10 = 7, shown as 8/15.
        motionSensitivityLabel.setText(getMotionToleranceForUI(state.getGestureMotionTolerance()) + 1 + "/15");

        // Values at or above the wide constant check the wide button, and any lower value checks
        // narrow.
        if (state.getGestureGravityTolerance() >= Constants.POSTURE_RANGE_WIDE)
            postureRangeGroup.check(R.id.posture_wide_button);
        else
            postureRangeGroup.check(R.id.posture_narrow_button);
    }

    private int getMotionToleranceFromUI(int motionTolerance) {
        if (motionTolerance <= 0) {
            return 50;
        } else if (motionTolerance >= 14) {
            return 120;
        } else {
            return 50 + (motionTolerance * 5);
        }
    }

    /**
     * Clamps to 0..14 and maps 50..120 in steps of 5: 50 gives 0, 75 gives 5, 120 gives 14;
     * integer division rounds down, so 78 gives 15 - 10 = 5.
     */
    private int getMotionToleranceForUI(int motionTolerance) {
        int result;
        if (motionTolerance <= 50) {
            result = 0;
        } else if (motionTolerance >= 120) {
            result = 14;
        } else {
            result = (motionTolerance / 5) - 10;
        }

        return result;
    }

    /**
     * Implemented by the host activity and passed to GestureState in onCreate; most calls name the
     * gesture by gestureIndex, while saveNicknameToBand takes both the area id and the index.
     */
    public interface OnManageGestureFragmentListener {
        void deleteGesture(int gestureIndex);

        void enableStateChanged(int gestureIndex, boolean isEnabled);

        void retrainGesture(int gestureIndex);

        void setGestureMotionTolerance(int gestureIndex, int tolerance);

        void setGestureGravityTolerance(int gestureIndex, int tolerance);

        void saveNicknameToBand(int pullAreaId, int pullAreaIndex, String nickname);

        void goToDeviceDetails();
    }
}
