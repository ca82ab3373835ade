/*
 * Holds the settings of one pull area's gesture and forwards each change to the listener given at
 * construction. Setters write the local field first, then call the listener with pullAreaIndex, so
 * getters already show the new value while the listener runs. setNickname toggles the nickname
 * between edit and save modes, and deleteArea turns off further deletes. Private helpers convert
 * tolerances between band units and UI units using the scale factors and offsets.
 */
package com.talvilor.android.states;

import com.talvilor.android.fragments.ManageGestureActivityFragment;

public class GestureState {

    private int pullAreaId;
    private int pullAreaIndex;
    private String pullAreaNickname;
    private int gestureConfiguration;      // I suppose this never changes after it's created
    private int gestureTolerance;
    private boolean gestureEnabledState;
    private int gestureGravity;

    /**
     * Starts false and setNickname flips it on every call, so odd calls enter edit mode and even
     * calls save.
     */
    private boolean nicknameEditable;
    /**
     * Written only by setNickname; until the first call it is 0, which matches neither constant.
     */
    public int nicknameEditButtonText;
    public static final int NICKNAME_EDIT = 2;
    public static final int NICKNAME_SAVE = 1;

    /**
     * Only deleteArea changes this, to false, and nothing here sets it back.
     */
    private boolean deleteAllowed = true;

    /**
     * The scale factors divide band values going to the UI and multiply UI values going to the
     * band; the offsets are subtracted or added in UI units.
     */
    public static final int motionScaleFactor = 25;
    public static final int positionScaleFactor = 5;

    public static final double motionUIOffset = 5;
    public static final double positionUIOffset = 3;
    public static final int GESTURE_MOTION_ONE = 20;
    public static final int GESTURE_MOTION_TWO = 50;
    public static final int GESTURE_MOTION_THREE = 100;
    public static final int GESTURE_MOTION_FOUR = 150;
    public static final int GESTURE_MOTION_FIVE = 250;
    public static final int GESTURE_MOTION_SIX = 0;

    // Used to pass gesture changes on to the band.
    private ManageGestureActivityFragment.OnManageGestureFragmentListener manageGestureFragmentListener;

    /**
     * The listener must be non-null: the setters, retrainGesture, deleteArea and goToDeviceDetails
     * call it without a check and would throw NullPointerException.
     */
    public GestureState(ManageGestureActivityFragment.OnManageGestureFragmentListener manageGestureFragmentListener,
                        int pullAreaIndex, int pullAreaId, String pullAreaNickname,
                        boolean gestureEnabledState, int gestureTolerance,
                        int gestureConfiguration, int gestureGravity)
    {
        this.manageGestureFragmentListener = manageGestureFragmentListener;
        this.pullAreaId = pullAreaId;
        this.pullAreaIndex = pullAreaIndex;
        this.pullAreaNickname = pullAreaNickname;
        this.gestureEnabledState = gestureEnabledState;
        this.gestureTolerance = gestureTolerance;
        this.gestureConfiguration = gestureConfiguration;
        this.gestureGravity = gestureGravity;
    }

    public int getPullAreaId() {
        return this.pullAreaId;
    }

    public void setGestureEnabledState(boolean gestureEnabledState) {
        this.gestureEnabledState = gestureEnabledState;

        this.manageGestureFragmentListener.enableStateChanged(pullAreaIndex, gestureEnabledState);
    }

    public boolean isGestureEnabledState() {
        return gestureEnabledState;
    }

    public boolean isDeleteAllowed() {
        return deleteAllowed;
    }

    public int getGestureMotionTolerance() {
        return gestureTolerance;
    }

    public int getGestureGravityTolerance() {
        return gestureGravity;
    }

    public void setGestureMotionTolerance(int tolerance) {
        gestureTolerance = tolerance;

        manageGestureFragmentListener.setGestureMotionTolerance(pullAreaIndex, tolerance);
    }

    public void setGestureGravityTolerance(int tolerance) {
        gestureGravity = tolerance;

        manageGestureFragmentListener.setGestureGravityTolerance(pullAreaIndex, tolerance);
    }

    private int convertBandPositionToleranceToUI(int tolerance) {

        // Integer division runs first: 42 / 5 = 8, then 8 - 3.0 = 5.0, giving 5.
        return (int)Math.floor((tolerance / positionScaleFactor) - positionUIOffset);
    }

    private int convertUIPositionToleranceToBand(int tolerance) {

        // The cast applies to the floor result before the multiply: 5 gives floor(8.0) = 8, then
        // 40. A round trip 42 to 5 to 40 snaps band values to multiples of 5.
        return (int)Math.floor((tolerance + positionUIOffset)) * positionScaleFactor;
    }

    private int convertBandMotionToleranceToUI(int tolerance) {

        // 130 / 25 = 5 by integer division, minus 5.0 gives 0; band values below 125 give negative
        // UI values.
        return (int)Math.floor((tolerance / motionScaleFactor) - motionUIOffset);
    }

    private int convertUIMotionToleranceToBand(float tolerance) {

        // Float input keeps its fraction until floor: 2.5 gives floor(7.5) = 7, then 175.
        return (int)Math.floor((tolerance + motionUIOffset)) * motionScaleFactor;
    }

    public int getGestureTolerance() {

        // No tolerance data unless the tolerance bit (0x2) is set in the configuration.

        if ((gestureConfiguration & 2) == 0)
        {
            // Configuration 3 returns gestureTolerance; 1 or 4 returns 0.
            // getGestureMotionTolerance returns the raw field with no such check.
            return 0;
        }

        return gestureTolerance;
    }

    public void retrainGesture() {
        this.manageGestureFragmentListener.retrainGesture(pullAreaIndex);
    }

    public String getNickname() {
        return pullAreaNickname;
    }

    public void setNickname(String nickname) {

        // On the first, edit-mode call the nickname argument is ignored; only the following call
        // applies and saves it.
        if (nicknameEditable) {
            // If Nickname was edit and here user agreed with it. Need to save new version of Nick to band
            manageGestureFragmentListener.saveNicknameToBand(pullAreaId, pullAreaIndex, nickname);

            pullAreaNickname = nickname;
            nicknameEditButtonText = NICKNAME_EDIT;
        }
        else
            // Otherwise, any click on Edit button will mean we something want to edit
            nicknameEditButtonText = NICKNAME_SAVE;

        nicknameEditable = !nicknameEditable;
    }

    public void deleteArea() {
        // The flag is cleared before the listener runs, so isDeleteAllowed is already false during
        // the delete call.
        deleteAllowed = false;
        manageGestureFragmentListener.deleteGesture(pullAreaIndex);
    }

    public void goToDeviceDetails() {
        manageGestureFragmentListener.goToDeviceDetails();
    }
}
