/*
 * Builds a 30-day summary of a band's confirmed pull events, one row per calendar day with today
 * first, showing a day title, an event count and a 24-slot hour graph. dateList holds the row
 * order as day keys and dateMap holds each day's summary under the same key. Both start empty and
 * are rebuilt only by createMapForGestures; events on days outside the 30 are left out. Tapping a
 * row passes that day's full date string and its event times, as epoch-millisecond strings, to the
 * listener.
 */
package com.talvilor.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvilor.android.R;
import com.talvilor.android.database.dao.GestureDayWithCountAndHoursEnabled;
import com.talvilor.android.database.realm.BandAppData;
import com.talvilor.android.database.realm.ConfirmedPullEvent;
import com.talvilor.android.paintcode.GestureGraphView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class BandGestureGraphAdapter extends RecyclerView.Adapter<BandGestureGraphAdapter.BandGestureGraphViewHolder> {
  /**
   * Day keys in row order, index 0 being today; each key also has an entry in dateMap.
   */
  private final ArrayList<String> dateList;
  private final HashMap<String, GestureDayWithCountAndHoursEnabled> dateMap;
  /**
   * Full weekday name, full month name and two-digit day of month, used as the row title.
   */
  private final SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM dd", Locale.US);
  /**
   * Date and time in the device's default format, handed to the listener as gestureDate.
   */
  private final DateFormat completeDateFormat = SimpleDateFormat.getDateTimeInstance();
  private final SimpleDateFormat dayTimeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
  private final OnAdapterInteractionListener adapterInteractionListener;


  /**
   * Both collections start empty, so no rows show until createMapForGestures fills them.
   */
  public BandGestureGraphAdapter(BandAppData band, OnAdapterInteractionListener adapterInteractionListener) {
    this.dateMap = new HashMap<>();
    this.dateList = new ArrayList<>();
    this.adapterInteractionListener = adapterInteractionListener;
  }

  @Override
  public BandGestureGraphAdapter.BandGestureGraphViewHolder onCreateViewHolder(ViewGroup parent,
                                                                               int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.view_list_gesture_graph, parent, false);
    return new BandGestureGraphAdapter.BandGestureGraphViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final BandGestureGraphAdapter.BandGestureGraphViewHolder holder, int position) {
    // Each field is looked up through the day key at this position; every key in dateList has a
    // map entry because both are filled together.
    holder.gestureDay.setText(dateMap.get(dateList.get(position)).getGestureName());
    holder.gestureDayCount.setText(String.valueOf(dateMap.get(dateList.get(position)).getCount()));
    holder.graphView.setHourDots(dateMap.get(dateList.get(position)).getHoursEnabled());
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The position is read at click time, so the tap reports the day currently shown in that
        // row.
        adapterInteractionListener.showTimesForDay(dateMap.get(dateList.get(holder.getAdapterPosition())).getGestureDate(),
            dateMap.get(dateList.get(holder.getAdapterPosition())).getTimesForDay());
      }
    });
  }

  @Override
  public int getItemCount() {
    return dateList.size();
  }

  /**
   * Clears both collections, adds 30 empty days, then counts events; only events whose day key is
   * already present are counted, so anything outside the 30 days is skipped. Each counted event
   * adds one to the count, marks its hour (an event at 14:20 sets slot 14) and records its
   * timestamp; two events in the same hour both count but leave the slot true.
   */
  public void createMapForGestures(BandAppData band) {
    dateList.clear();
    dateMap.clear();
    populateDateMap();
    for (ConfirmedPullEvent confirmedPullEvent : band.getConfirmedPullEvents()) {
      String dayString = getDayString(confirmedPullEvent.getTimestamp());
      if (dateMap.containsKey(dayString)) {
        dateMap.get(dayString).setCount(dateMap.get(dayString).getCount() + 1);
        int hourOfDay = confirmedPullEvent.getCalendarForTimeStamp().get(Calendar.HOUR_OF_DAY);
        dateMap.get(dayString).getHoursEnabled().set(hourOfDay, true);
        dateMap.get(dayString).getTimesForDay().add("" + confirmedPullEvent.getTimestamp().getTime());
      }
    }
  }

  // Fills the map with empty entries for the last 30 days, newest first
  private void populateDateMap() {
    // Starts at the current time and steps back one day each pass, so the list runs from today
    // back through the 29 days before it.
    Calendar calendar = Calendar.getInstance();
    for (int i = 0; i < 30; i++) {
      String dayString = getDayString(calendar.getTime());
      // One slot per hour of day, 0 to 23, all preset to false so a later set(hour, true) has a
      // slot to replace.
      final ArrayList<Boolean> dayHours = new ArrayList<>(24);
      while (dayHours.size() < 24) {
        dayHours.add(false);
      }
      final ArrayList<String> dayTimes = new ArrayList<>();

      String gestureName = sdf.format(calendar.getTime());
      String gestureDate = completeDateFormat.format(calendar.getTime());
      dateMap.put(dayString, new GestureDayWithCountAndHoursEnabled(gestureDate, gestureName, 0, dayHours, dayTimes));
      dateList.add(dayString);
      // Calendar.add rolls over month and year boundaries, so the 30 days stay consecutive.
      calendar.add(Calendar.DATE, -1);
    }
  }

  private String getDayString(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    // Calendar.MONTH is zero-based and nothing is zero-padded, so the fifth of the first month
    // gives "<year>-0-5"; keys are only compared with other keys from this method, so they need
    // only be consistent.
    return "" + calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
  }

  class BandGestureGraphViewHolder extends RecyclerView.ViewHolder {
    final View mainView;
    final GestureGraphView graphView;
    final TextView gestureDay;
    final TextView gestureDayCount;

    BandGestureGraphViewHolder(View view) {
      super(view);
      this.mainView = view;
      this.graphView = view.findViewById(R.id.gesture_graph);
      this.gestureDay = view.findViewById(R.id.date_label);
      this.gestureDayCount = view.findViewById(R.id.gesture_count_day);
    }
  }

  public interface OnAdapterInteractionListener {
    void showTimesForDay(String gestureDate, ArrayList<String> timesForDay);
  }
}
