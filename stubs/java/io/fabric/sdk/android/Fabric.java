// Stand-in for Fabric's io.fabric.sdk.android.Fabric. It only records the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Fabric {

    public static final List<Object> kits = new CopyOnWriteArrayList<>();

    public static void with(Context context, Object... kits) {
        Collections.addAll(Fabric.kits, kits);
    }
}
