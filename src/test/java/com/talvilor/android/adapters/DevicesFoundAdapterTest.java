package com.talvilor.android.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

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
