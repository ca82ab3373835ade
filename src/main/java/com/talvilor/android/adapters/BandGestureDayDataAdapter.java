/*
 * Shows one day's logged gesture times for a device as a list of rows, followed by a footer whose
 * button logs a new gesture on that day at the current time of day. dateList holds epoch
 * milliseconds as strings and is kept as passed, not copied, so adds, edits and deletes here
 * change the caller's list in place. Each change goes through BandAppDataHelper.INSTANCE with the
 * device address and ends with notifyDataSetChanged. Adds and time edits change the list only when
 * the helper's callback reports success; otherwise an "Entry Already Logged" dialog is shown.
 */
package com.talvilor.android.adapters;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.talvilor.android.R;
import com.talvilor.android.database.realm.BandAppDataHelper;
import com.talvilor.android.fragments.TimePickedListener;
import com.talvilor.android.fragments.TimePickerFragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import timber.log.Timber;

public class BandGestureDayDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Each entry is an epoch time in milliseconds written as a decimal string; row i shows entry i,
   * and the footer sits at index dateList.size().
   */
  private ArrayList<String> dateList;
  /**
   * 12-hour clock with AM/PM in US locale, so 14:05 shows as "02:05 PM"; used for row text and
   * dialog messages.
   */
  private final SimpleDateFormat dayTimeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
  /**
   * The day being shown; the footer's add button takes its year and day of year from it.
   */
  private Date date;
  private String deviceAddress;
  private FragmentActivity fragmentActivity;
  private static final int TYPE_ITEM = 1;
  private static final int TYPE_FOOTER = 2;

  /**
   * dateString is parsed with the default date-time format of
   * SimpleDateFormat.getDateTimeInstance(), the same format BandGestureGraphAdapter uses for its
   * gestureDate strings.
   */
  public BandGestureDayDataAdapter(String dateString, String deviceAddress, ArrayList<String> dateList, FragmentActivity activity) {
    this.deviceAddress = deviceAddress;
    this.dateList = dateList;
    this.fragmentActivity = activity;
    DateFormat dateFormatter = SimpleDateFormat.getDateTimeInstance();
    try {
      // A ParseException is only printed, and date keeps its default value.
      date = dateFormatter.parse(dateString);
    } catch (ParseException e) {
      e.printStackTrace();
    }

  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView;
    if (viewType == TYPE_ITEM) {
      itemView = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.view_list_gesture_detected_item, parent, false);
      return new BandGestureDataViewHolder(itemView);
    } else if (viewType == TYPE_FOOTER) {
      itemView = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.view_list_gesture_detected_footer, parent, false);
      return new GestureDetectedFooterViewHolder(itemView);
    }
    return null;
  }

  @Override
  public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
    // The footer is recognised by its holder class; every other holder is bound as a gesture row
    // from dateList.get(position).
    if (holder instanceof GestureDetectedFooterViewHolder) {
      GestureDetectedFooterViewHolder gestureDetectedFooterViewHolder = (GestureDetectedFooterViewHolder) holder;
      gestureDetectedFooterViewHolder.addGesture.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // confirmedCal starts at the current instant, and only YEAR and DAY_OF_YEAR are copied
          // from the shown day, so the current time of day is kept: tapping at 3:10 PM logs 3:10
          // PM on the shown day.
          final Calendar confirmedCal = Calendar.getInstance();
          final Calendar gesturePrepareCal = Calendar.getInstance();
          gesturePrepareCal.setTime(date);
          confirmedCal.set(Calendar.YEAR, gesturePrepareCal.get(Calendar.YEAR));
          confirmedCal.set(Calendar.DAY_OF_YEAR, gesturePrepareCal.get(Calendar.DAY_OF_YEAR));
          // The callback reports whether the helper stored the event; false is shown to the user
          // as an entry already logged at that time.
          BandAppDataHelper.INSTANCE.addGestureEvent(deviceAddress, confirmedCal.getTime(), new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean success) {
              if (success) {
                Timber.d("The gesture event was added");
                // The new entry goes to index 0, so it shows as the first row whatever its time.
                dateList.add(0, "" + confirmedCal.getTimeInMillis());
                notifyDataSetChanged();
              } else {
                Timber.d("Gesture event was not added");
                AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity)
                    .setTitle("Entry Already Logged")
                    .setMessage(String.format(fragmentActivity.getString(R.string.entry_already_logged), dayTimeFormat.format(confirmedCal.getTime())))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // Do nothing, just dismiss the dialog
                      }
                    });
                builder.create().show();
              }
              return null;
            }
          });
        }
      });
    } else {
      BandGestureDataViewHolder bandGestureDataViewHolder = (BandGestureDataViewHolder) holder;
      // Only the time of day is shown; the date part of the stored milliseconds is dropped by the
      // format.
      String dayTime = dayTimeFormat.format(new Date(Long.parseLong(dateList.get(position))));
      bandGestureDataViewHolder.gestureTime.setText(dayTime);
      bandGestureDataViewHolder.gestureTimeEdit.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // calendar holds the entry's current time; it sets the picker's starting values and,
          // unchanged, tells the helper which entry to update.
          final Calendar calendar = Calendar.getInstance();
          // getAdapterPosition() is read at click time because rows may have shifted since this
          // holder was bound. A row being removed has no position and stands for no entry.
          if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
          calendar.setTime(new Date(Long.parseLong(dateList.get(holder.getAdapterPosition()))));
          Bundle timePickerBundle = new Bundle();
          // The picker gets the hour in 24-hour form (0 to 23) under "hourOfDay" and the minute
          // under "minute".
          timePickerBundle.putInt("hourOfDay", calendar.get(Calendar.HOUR_OF_DAY));
          timePickerBundle.putInt("minute", calendar.get(Calendar.MINUTE));
          TimePickerFragment fragment = TimePickerFragment.Companion.newInstance(new TimePickedListener() {
            @Override
            public void timeSelected(int hourOfDay, int minute) {
              // The clone keeps the old date and seconds and replaces only hour and minute, so
              // 09:15:30 edited to 10:00 becomes 10:00:30 on the same day, while calendar still
              // names the old entry.
              Calendar newTime = (Calendar) calendar.clone();
              newTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
              newTime.set(Calendar.MINUTE, minute);
              // Both the old and the new time are passed so the helper can find the stored entry
              // and move it.
              BandAppDataHelper.INSTANCE.updateGestureEditTime(deviceAddress, calendar.getTime(), newTime.getTime(), new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean success) {
                  if (success) {
                    // The list takes the new time only once it is stored.
                    dateList.set(holder.getAdapterPosition(), "" + newTime.getTimeInMillis());
                    notifyDataSetChanged();
                  } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity)
                        .setTitle("Entry Already Logged")
                        .setMessage(String.format(fragmentActivity.getString(R.string.entry_already_logged), dayTimeFormat.format(newTime.getTime())))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            // Do nothing, just dismiss the dialog
                          }
                        });
                    builder.create().show();
                  }
                  return null;
                }
              });

            }
          });
          fragment.setArguments(timePickerBundle);
          // The picker is shown on the activity's support FragmentManager under the tag
          // "timePicker".
          fragment.show(fragmentActivity.getSupportFragmentManager(), "timePicker");

        }
      });
      bandGestureDataViewHolder.gestureDelete.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // This check runs before the dialog opens; the OK handler reads the position again when
          // it is tapped.
          if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
          AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity)
              .setMessage("Are you sure you want to delete this entry?")
              .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // Do nothing, just dismiss the dialog
                }
              })
              .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // The entry's time is read at the position current when OK is tapped, passed to
                  // deleteGesture, then removed from the list; no result is returned, so the row
                  // goes whatever the stored outcome.
                  BandAppDataHelper.INSTANCE.deleteGesture(deviceAddress, new Date(Long.parseLong(dateList.get(holder.getAdapterPosition()))));
                  dateList.remove(holder.getAdapterPosition());
                  notifyDataSetChanged();
                }
              });
          builder.create().show();

        }
      });
    }
  }

  @Override
  public int getItemViewType(int position) {
    // The slot one past the last entry is the footer: with 3 entries, positions 0 to 2 are rows
    // and 3 is the footer.
    if (position == dateList.size()) {
      return TYPE_FOOTER;
    }
    return TYPE_ITEM;
  }

  @Override
  public int getItemCount() {
    // The extra 1 is the footer row, so an empty list still shows the add button.
    return dateList.size() + 1;
  }

  /**
   * Row holder: gestureTime shows the time, gestureTimeEdit opens the time picker and
   * gestureDelete asks before deleting.
   */
  static class BandGestureDataViewHolder extends RecyclerView.ViewHolder {
    final TextView gestureTime;
    final Button gestureTimeEdit;
    final ImageButton gestureDelete;

    BandGestureDataViewHolder(View view) {
      super(view);
      gestureTime = view.findViewById(R.id.gesture_time);
      gestureTimeEdit = view.findViewById(R.id.gesture_time_edit);
      gestureDelete = view.findViewById(R.id.gesture_delete);
    }

    @Override
    public String toString() {
      // Adds the row's time text to the default holder description.
      return super.toString() + " '" + gestureTime.getText() + "'";
    }
  }

  /**
   * Footer holder; its only view is the button that adds a gesture event.
   */
  private static class GestureDetectedFooterViewHolder extends RecyclerView.ViewHolder {
    Button addGesture;

    GestureDetectedFooterViewHolder(View itemView) {
      super(itemView);
      this.addGesture = itemView.findViewById(R.id.add_gesture_event);
    }
  }
}
