/*
 * Shows a list of pull areas in which each entry whose type equals Constants.TITLE is drawn as a
 * header and each other entry as a selectable row. getItemViewType picks the kind for each
 * position, onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder fills
 * it in. Tapping a row stores its position in selectedItem, redraws the list so that row turns
 * green, then hands its pull area to the listener.
 */
package com.talvilor.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.talvilor.android.Constants
import com.talvilor.android.R
import com.talvilor.android.database.dao.PullArea

/*
* This adapter is responsible for holding all of the gestures selection elements
* this list will have a header and then list of gestures as choices
 */

class PullAreaChoicesAdapter (val pullAreas: Array<PullArea>,
                              val onPullAreaChoicesAdapterListener: OnPullAreaChoicesAdapterListener,
                              val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TYPE_ITEM = 1
    private var TYPE_HEADER = 0
    /**
     * -1 matches no position, so no row is highlighted until the first tap.
     */
    private var selectedItem = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any other view type, which here means TYPE_HEADER, falls through to the header layout.
        if (viewType == TYPE_ITEM) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.view_list_area_selection, parent, false)
            return PullAreaChoicesViewHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.view_list_gesture_detected_header, parent, false)
            return PullAreaChoicesHeaderViewHolder(itemView)
        }


    }

    override fun getItemCount(): Int {
        return pullAreas.size
    }



    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PullAreaChoicesViewHolder) {
            holder.nameOfGesture.setText(pullAreas[position].pullAreaName)


            if(selectedItem== position) {
                holder.gestureItemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.ha_green))
            }else{
                holder.gestureItemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.ha_color_white))
            }

            holder.gestureItemLayout.setOnClickListener {
                selectedItem = position
                // Redraws every row rather than just the tapped one, so the previously selected
                // row goes back to white.
                notifyDataSetChanged()
                onPullAreaChoicesAdapterListener.gestureSelected(pullAreas[position])
            }


        }else if (holder is PullAreaChoicesHeaderViewHolder){
            // Headers reuse pullAreaName as their heading and get no click listener, so they can
            // never be selected.
            holder.headerName.setText(pullAreas[position].pullAreaName)

        }


    }

    override fun getItemViewType(position: Int): Int {
        // For example, a TITLE entry gets 0 and the header layout, and any other entry gets 1 and
        // the selectable row layout.
        return if (pullAreas[position].pullAreaType == Constants.TITLE) {
            this.TYPE_HEADER
        } else {
            TYPE_ITEM
        }
    }

    class PullAreaChoicesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameOfGesture: TextView = itemView.findViewById(R.id.gesture_time)
        val gestureItemLayout: LinearLayout = itemView.findViewById(R.id.gesture_item_layout)
    }

    class PullAreaChoicesHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerName: TextView = itemView.findViewById(R.id.gesture_header_name)
    }


    interface OnPullAreaChoicesAdapterListener {
        fun gestureSelected(pullArea: PullArea)
    }

}
