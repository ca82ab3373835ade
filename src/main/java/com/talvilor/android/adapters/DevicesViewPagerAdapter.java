/*
 * Holds up to two DeviceFragment pages, one for each side, for a pager that always has two
 * positions. addFrag puts a fragment on a side and first removes that side's old fragment from the
 * FragmentManager. getItem puts the right page first only when the right side has an address and
 * the left does not. getItemPosition returns POSITION_NONE, so after a notifyDataSetChanged each
 * page is asked for again.
 */
package com.talvilor.android.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.talvilor.android.fragments.DeviceFragment;

import java.util.Objects;

public class DevicesViewPagerAdapter extends FragmentPagerAdapter {
    Context context;
    private FragmentManager fm;
    DeviceFragment leftDevice, rightDevice;
    private String leftDeviceAddress, rightDeviceAddress;

    public DevicesViewPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.fm = fm;
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Example: only a right address set gives right at 0 and left, possibly null, at 1. Any
        // other mix gives left at 0.
        if (leftDeviceAddress==null && rightDeviceAddress != null){
            if(position== 0){
                return rightDevice;
            }
            else{
                return leftDevice;
            }
        }else{
            if(position== 0){
                return leftDevice;
            }
            else{
                return rightDevice;
            }
        }
    }

    public void addFrag(DeviceFragment deviceFragment, String side, String deviceAddress) {
        // Any side other than exactly "Left", including null, goes to the right slot.
        if(Objects.equals(side, "Left")){
            if(leftDevice != null){
                fm.beginTransaction().remove(leftDevice).commit();
            }
            leftDevice = deviceFragment;
            leftDeviceAddress = deviceAddress;
        }else{
            if(rightDevice != null){
                fm.beginTransaction().remove(rightDevice).commit();

            }
            rightDevice = deviceFragment;
            rightDeviceAddress = deviceAddress;

        }
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // Fixed at 2 even while a side has no fragment.
        return 2;
    }
}
