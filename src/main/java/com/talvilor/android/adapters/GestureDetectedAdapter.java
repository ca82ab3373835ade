/*
 * Lists recorded gestures between a header row and a footer row. With n gestures, position 0 is
 * the header, positions 1 to n are the gestures in list order, and n+1 is the footer.
 * onBindViewHolder shifts back by one to reach the gesture. The header and the footer use one
 * holder class that binds nothing.
 */
package com.talvilor.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvilor.android.R;
import com.talvilor.android.database.dao.Gesture;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class GestureDetectedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;

    /**
     * Held by reference; its size sets the item count, so changes to the caller's list show after
     * a notify.
     */
    private List<Gesture> gestures;

    public GestureDetectedAdapter(List<Gesture> gestures) {
        this.gestures = gestures;
    }

    // Виджет, созданный из view_list_gesture_detected_header.xml или view_list_gesture_detected_footer.xml
    private static class GestureDetectedHeaderViewHolder extends RecyclerView.ViewHolder {

        GestureDetectedHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    // Виджет, созданный из view_list_gesture_detected_item.xml
    private static class GestureDetectedItemViewHolder extends RecyclerView.ViewHolder {

        TextView gestureDate;

        GestureDetectedItemViewHolder(View itemView) {
            super(itemView);

            gestureDate = itemView.findViewById(R.id.gesture_time);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_list_gesture_detected_item, parent, false);
            return new GestureDetectedItemViewHolder(view);
        } else if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_list_gesture_detected_header, parent, false);
            return new GestureDetectedHeaderViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_list_gesture_detected_footer, parent, false);
            // The footer reuses the header holder because neither has views to bind;
            // onBindViewHolder passes over both with its instanceof check.
            return new GestureDetectedHeaderViewHolder(view);
        }

        return null; // Not possible
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        // Only gesture rows have content to set.
        if (viewHolder instanceof GestureDetectedItemViewHolder) {
            final GestureDetectedItemViewHolder holder = (GestureDetectedItemViewHolder) viewHolder;
            // A new formatter on each bind; Locale.US keeps day and month names in English
            // whatever the device locale is.
            SimpleDateFormat gestureTimeFormat = new SimpleDateFormat(
                    "HH:mm:ss EEE MMM dd, yyyy", Locale.US);
            // position - 1 skips the header, so position 1 shows gestures.get(0).
            String recordedDate = gestureTimeFormat.format(gestures.get(position - 1).getGestureTime().getTime());
            holder.gestureDate.setText(recordedDate);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 2 gestures: 0 header, 1 and 2 gestures, 3 footer. With an empty list, 0 is
        // the header and 1 is the footer.
        if (position == 0) {
            return TYPE_HEADER;
        }
        // The footer follows the header and all gesture rows
        if (position == gestures.size() + 1) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // Two extra rows for the header and footer, so even an empty list shows 2 rows.
        return gestures.size() + 2;
    }
}
