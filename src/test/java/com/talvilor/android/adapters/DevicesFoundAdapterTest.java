package com.talvilor.android.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvilor.android.DeviceContainer;
import com.talvilor.android.R;
import com.talvilor.android.helpers.FirmwareVersionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;

/** The Setup / Manage / Update choice of a found band's row. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DevicesFoundAdapterTest {

    @Test
    public void onlyTheBundledFirmwareIsSetUpOrManaged() {
        // The revision string as a band may send it, NUL-padded; missing tiers are 0
        assertEquals("Band: Set up", row(null, null, "0.14.25\u0000\u0000"));
        assertEquals("Band: Set up", row("", "Kay", "0.14.25.0"));
        assertEquals("Right: Manage", row("Right", null, "0.14.25"));
        // Newer firmware is not current either
        assertEquals("Band: Update", row("Right", "Kay", "0.14.26"));
    }

    @Test
    public void aButtonTappedAsTheListIsClearedOpensNothing() {
        Context context = RuntimeEnvironment.getApplication();
        DevicesFoundAdapter adapter = new DevicesFoundAdapter(new ArrayList<>(Collections.singletonList(
                new DeviceContainer("C0:FF:EE:00:00:01", null, null, 0, false,
                        FirmwareVersionHelper.getFirmwareVersion("0.14.25")))),
                null, context, null);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View button = list.getChildAt(0).findViewById(R.id.device_assign_train);

        // A new search empties the list; the row stays until the list is laid out again
        adapter.clearDevices();
        button.performClick();
        assertEquals(0, adapter.getItemCount());
    }

    private static String row(String hand, String bandName, String firmwareRevision) {
        Context context = RuntimeEnvironment.getApplication();
        DevicesFoundAdapter adapter = new DevicesFoundAdapter(new ArrayList<>(Collections.singletonList(
                new DeviceContainer("C0:FF:EE:00:00:01", hand, bandName, 0, false,
                        FirmwareVersionHelper.getFirmwareVersion(firmwareRevision)))),
                null, context, null);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        return ((TextView) holder.itemView.findViewById(R.id.device_name)).getText() + ": "
                + ((Button) holder.itemView.findViewById(R.id.device_assign_train)).getText();
    }
}
