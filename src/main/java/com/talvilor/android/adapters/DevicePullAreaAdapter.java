/*
 * Lists a device's trained pull areas, one row each with an icon, a label that adds the gesture
 * nickname in parentheses when set, and a green "all good" or red "disabled" status. The list is
 * kept as passed and is changed here only when a dismissed row's deletion is confirmed. Clicks on
 * a row and confirmed deletions are handed to OnDevicePullAreaAdapterListener; the adapter itself
 * only removes the row. It implements DeviceItemTouchHelperAdapter for dismissal, and its holder
 * implements DeviceItemTouchHelperViewHolder for highlighting.
 */
package com.talvilor.android.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.talvilor.android.PullAreaHelper;
import com.talvilor.android.R;
import com.talvilor.android.database.dao.PullAreaChoiceDetails;
import com.talvilor.android.helpers.DeviceItemTouchHelperAdapter;
import com.talvilor.android.helpers.DeviceItemTouchHelperViewHolder;

import java.util.List;

public class DevicePullAreaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DeviceItemTouchHelperAdapter {

  /**
   * Used for strings and colours and also to build the delete dialog.
   */
  private final Context context;
  private final List<PullAreaChoiceDetails> pullAreas;
  private final OnDevicePullAreaAdapterListener listener;

  public DevicePullAreaAdapter(Context context, List<PullAreaChoiceDetails> pullAreas, OnDevicePullAreaAdapterListener listener) {
    this.pullAreas = pullAreas;
    this.listener = listener;
    this.context = context;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.view_list_device_menu_pull_area, parent, false);
    return new DevicePullAreaViewHolder(view);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // PullAreaHelper turns the area id into the icon and text resources used for the row.
    int pullAreaId = pullAreas.get(position).getPullAreaId();
    final DevicePullAreaViewHolder viewHolder = (DevicePullAreaViewHolder) holder;
    viewHolder.areaIcon.setImageResource(PullAreaHelper.getAreaIcon(pullAreaId));
    String string = context.getString(PullAreaHelper.getAreaText(pullAreaId));
    String gestureNickname = pullAreas.get(position).getGestureNickname();
    // The nickname is appended only when it is neither null nor empty, so area text "Left" with
    // nickname "Desk" shows "Left (Desk)".
    if (gestureNickname != null && !gestureNickname.isEmpty()) {
      string += " (" + gestureNickname + ")";
    }
    viewHolder.areaLabel.setText(string);
    // Enabled areas show all_good in ha_green; disabled ones show area_disabled in ha_red.
    if (pullAreas.get(position).isPullAreaEnabled()) {
      viewHolder.areaEnabled.setText(R.string.all_good);
      viewHolder.areaEnabled.setTextColor(context.getResources().getColor(R.color.ha_green));
    } else {
      viewHolder.areaEnabled.setText(R.string.area_disabled);
      viewHolder.areaEnabled.setTextColor(context.getResources().getColor(R.color.ha_red));
    }

    // The button, the label and the status text all open the same manage screen. The position is
    // read when the click happens; a row being removed has none and opens nothing.
    viewHolder.manageGesture.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
        listener.manageGesture(pullAreas.get(holder.getAdapterPosition()));
      }
    });
    viewHolder.areaLabel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
        listener.manageGesture(pullAreas.get(holder.getAdapterPosition()));
      }
    });
    viewHolder.areaEnabled.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
        listener.manageGesture(pullAreas.get(holder.getAdapterPosition()));
      }
    });
  }

  @Override
  public int getItemCount() {
    return pullAreas.size();
  }

  @Override
  public void onItemDismiss(final int position) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage("This can't be undone. You will have to retrain the area.")
        .setTitle("Delete Area?")
        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The listener is given the item while it is still in the list, then the row is
            // removed and notifyItemRemoved updates only that position.
            listener.deleteGesture(pullAreas.get(position));
            pullAreas.remove(position);
            notifyItemRemoved(position);
          }
        }).setNegativeButton("cancel", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Restore the swiped-away row
        notifyDataSetChanged();
      }
    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // Back closes the dialog as cancel does, so the row comes back too.
        notifyDataSetChanged();
      }
    });
    AlertDialog alertDialog = builder.create();
    // Blocks closing by an outside tap, so only the buttons and Back close the dialog.
    alertDialog.setCanceledOnTouchOutside(false);
    alertDialog.show();
  }


  /**
   * Row holder; it also gets the touch-helper calls that highlight the row while it is being
   * handled.
   */
  private static class DevicePullAreaViewHolder extends RecyclerView.ViewHolder implements DeviceItemTouchHelperViewHolder {
    final ImageView areaIcon;
    final TextView areaLabel;
    final Button manageGesture;
    final View mainView;
    final TextView areaEnabled;

    DevicePullAreaViewHolder(View view) {
      super(view);
      this.mainView = view;
      areaIcon = view.findViewById(R.id.device_menu_area_icon);
      areaLabel = view.findViewById(R.id.device_menu_area_label);
      manageGesture = view.findViewById(R.id.manage_gesture);
      areaEnabled = view.findViewById(R.id.band_status);
    }

    @Override
    public void onItemSelected() {
      // Light gray marks the row from selection until onItemClear.
      itemView.setBackgroundColor(Color.LTGRAY);
    }

    @Override
    public void onItemClear() {
      // Transparent clears the highlight.
      itemView.setBackgroundColor(Color.TRANSPARENT);
    }
  }

  /**
   * manageGesture receives row clicks; deleteGesture receives the area after a confirmed
   * dismissal, before the row is removed.
   */
  public interface OnDevicePullAreaAdapterListener {
    void deleteGesture(PullAreaChoiceDetails areaChoice);

    void manageGesture(PullAreaChoiceDetails areaChoice);
  }
}
