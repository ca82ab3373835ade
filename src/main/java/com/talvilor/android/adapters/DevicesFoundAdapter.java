/*
 * Shows the found bands as RecyclerView rows, each with one button whose label and target depend
 * on the band's firmware and assigned hand. A click stores the chosen target in moveToScreen and
 * then calls bondToDeviceIfNeeded, which reads that field and calls one of three navigation
 * methods on the fragment listener with the band's address. The device list is the caller's own
 * list, held by reference. addDevice and clearDevices change that same list, and addDevice skips
 * an address already present.
 */
package com.talvilor.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvilor.android.DeviceContainer;
import com.talvilor.android.R;
import com.talvilor.android.helpers.FirmwareVersionHelper;

import java.util.List;
import java.util.Objects;

import timber.log.Timber;

public class DevicesFoundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only getItemViewType returns this value; the other three constants choose a navigation
     * target, not a layout.
     */
    private static final int VIEW_TYPE_CELL = 0;
    private static final int SELECT_HAND = 1;
    private static final int MANAGE_BANDS = 2;
    private static final int UPDATE_DEVICE = 3;

    /**
     * The caller's list itself, so changes made here or by the caller are seen by both; add and
     * clear need it to be mutable.
     */
    private final List<DeviceContainer> devices;
    private final Context context;
    private final com.talvilor.android.fragments.ICBluetoothFragment.OnBluetoothFragmentListener
            onBluetoothFragmentListener;
    private final boolean deviceBondingInProcess = false;
    private final DevicesFoundAdapter.BluetoothDevicesFoundAdapterListener
            bluetoothDevicesFoundAdapterListener;
    /**
     * Written by each click handler just before bondToDeviceIfNeeded reads it, so it carries the
     * choice across that call; its initial 0 matches no branch there.
     */
    private int moveToScreen;

    // Виджет, созданный из view_list_bluetooth_devices.xml
    private static class BluetoothDevicesViewHolder extends RecyclerView.ViewHolder {

        final TextView bluetoothDeviceName;
        final Button deviceTrainOrAssign;

        BluetoothDevicesViewHolder(View itemView) {
            super(itemView);

            bluetoothDeviceName = itemView.findViewById(R.id.device_name);
            deviceTrainOrAssign = itemView.findViewById(R.id.device_assign_train);
        }
    }

    public interface BluetoothDevicesFoundAdapterListener {
        void setBandAboutToBeCalibrated(String bandAddress);
    }

    public DevicesFoundAdapter(List<DeviceContainer> devices,
                               com.talvilor.android.fragments.ICBluetoothFragment.OnBluetoothFragmentListener onBluetoothFragmentListener,
                               Context context,
                               DevicesFoundAdapter.BluetoothDevicesFoundAdapterListener bluetoothDevicesFoundAdapterListener) {
        this.devices = devices;
        this.onBluetoothFragmentListener = onBluetoothFragmentListener;
        this.context = context;
        this.bluetoothDevicesFoundAdapterListener = bluetoothDevicesFoundAdapterListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType always returns VIEW_TYPE_CELL, so this branch is the one that runs.
        if (viewType == VIEW_TYPE_CELL) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_list_bluetooth_devices, parent, false);
            return new BluetoothDevicesViewHolder(view);
        }
        return null; // Not possible
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_CELL;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // The cast holds because onCreateViewHolder creates only this holder type.
        final BluetoothDevicesViewHolder holder = (BluetoothDevicesViewHolder) viewHolder;
        // Default label, replaced below only when the band already has a hand.
        holder.bluetoothDeviceName.setText(R.string.band);

        // Three outcomes: firmware missing or not equal by compareTo to what FirmwareVersionHelper
        // gives for the firmware_version resource shows update; equal firmware with null or empty
        // hand shows setup; equal firmware with a hand shows manage and the hand as the name.
        if (devices.get(position).firmwareVersion != null &&
                (devices.get(position).firmwareVersion.compareTo(FirmwareVersionHelper.getFirmwareVersion(context.getString(R.string.firmware_version))) == 0)) {
            if (devices.get((position)).hand == null || devices.get(position).hand.isEmpty()) {
                holder.deviceTrainOrAssign.setText(R.string.setup);
                holder.deviceTrainOrAssign.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        moveToScreen = SELECT_HAND;
                        // The position is read again at click time, because the holder may have
                        // been rebound or the list shifted since it was bound. A row being removed
                        // has no position and stands for no band.
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        bondToDeviceIfNeeded(devices.get(holder.getAdapterPosition()).deviceAddress);
                    }
                });
            } else {
                // For example, hand "Left" with bandName "A" is shown as "Left (A)"; without a
                // band name only the hand is shown.
                if (devices.get((position)).bandName != null) {
                    holder.bluetoothDeviceName.setText(devices.get((position)).hand + " (" +
                            devices.get((position)).bandName + ")");
                } else {
                    holder.bluetoothDeviceName.setText(devices.get((position)).hand);
                }
                holder.deviceTrainOrAssign.setText(R.string.manage);
                holder.deviceTrainOrAssign.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        moveToScreen = MANAGE_BANDS;
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        bondToDeviceIfNeeded(devices.get(holder.getAdapterPosition()).deviceAddress);
                    }
                });
            }
        } else {
            // Reached as well when firmwareVersion is null, so a band reporting no version is
            // offered the update.
            holder.deviceTrainOrAssign.setText(R.string.upate);
            holder.deviceTrainOrAssign.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    moveToScreen = UPDATE_DEVICE;
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    bondToDeviceIfNeeded(devices.get(holder.getAdapterPosition()).deviceAddress);
                }
            });
        }
    }

    /**
     * Dispatches on the moveToScreen value set by the click. For select hand it navigates first
     * and then tells the adapter listener which band is about to be calibrated. Any other value,
     * such as the initial 0, does nothing.
     */
    private void bondToDeviceIfNeeded(String address) {
        Timber.d("bondToDeviceIfNeeded: " + 12);
        if (moveToScreen == SELECT_HAND) {
            onBluetoothFragmentListener.moveToSelectHandFragment(address);
            bluetoothDevicesFoundAdapterListener.setBandAboutToBeCalibrated(address);
        } else if (moveToScreen == MANAGE_BANDS) {
            onBluetoothFragmentListener.moveToBandDetailsFragment(address);
        } else if (moveToScreen == UPDATE_DEVICE) {
            onBluetoothFragmentListener.moveToUpdateBand(address);
        }
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Linear scan comparing addresses with Objects.equals, so two null addresses also count as a
     * match. The adapter is not notified here, so the row appears only after some notify call.
     */
    public void addDevice(DeviceContainer device) {
        for (DeviceContainer currentDevice : devices) {
            if (Objects.equals(currentDevice.deviceAddress, device.deviceAddress)) {
                return;
            }
        }
        devices.add(device);
    }

    /**
     * Empties the shared list, then redraws all rows because every position is gone at once.
     */
    public void clearDevices() {
        devices.clear();
        notifyDataSetChanged();

    }

}
