package com.talvilor.android.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.talvilor.android.R
import com.talvilor.android.helpers.DeviceItemTouchHelperAdapter
import com.talvilor.android.states.MainMeState

import timber.log.Timber

/**
 * Each row is one entry of mainMeState.bandData, and rows can be swiped away through
 * DeviceItemTouchHelperAdapter.
 */
class MainMeDevicesAdapter(private val context: Context, private val mainMeState: MainMeState, private val mainMeInterfaceListener: MainMeInterfaceListener) : RecyclerView.Adapter<MainMeDevicesAdapter.MainMeDevicesViewHolder>(), DeviceItemTouchHelperAdapter {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainMeDevicesViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.view_list_main_me_band, parent, false)
        return MainMeDevicesViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MainMeDevicesViewHolder, position: Int) {
        Timber.d("MainMeDevicesAdapter onBindViewHolder: $position")

        val data = mainMeState.bandData[position]

        // A null or empty band name falls back to the serial, which may itself be null or empty.
        val bandIDName = if (data.bandName != null && data.bandName != "" ){
            data.bandName
        } else {
            data.serial
        }

        // With a label the title reads like "Left (ABC123)". With no name and no serial it is just
        // the band side.
        val title: String = if(bandIDName!=null && bandIDName.isNotEmpty()){
            data.bandSide + " (" + bandIDName + ")"
        }else{
            data.bandSide
        }

        holder.bandIdentification.text = title
        holder.parentView.setOnClickListener{
            Timber.d("Band Selected")
            // Reads adapterPosition at click time instead of the bound position, so the row still
            // maps to the right band after earlier rows are removed.
            // A row being removed has no position and stands for no band.
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            mainMeInterfaceListener.onBandSelected( mainMeState.bandData[holder.adapterPosition].bandSerialNumber, mainMeState.bandData[holder.adapterPosition].bandSide, title  )
        }


        val byDayActivities = mainMeState.getGesturesForDay(data.bandSerialNumber)

        // Indices 1 to 7 fill Sunday through Saturday, so the returned list needs at least 8
        // entries. Index 0 is never shown.
        holder.sunday.text = byDayActivities[1].toString()
        holder.monday.text = byDayActivities[2].toString()
        holder.tuesday.text = byDayActivities[3].toString()
        holder.wednesday.text = byDayActivities[4].toString()
        holder.thursday.text = byDayActivities[5].toString()
        holder.friday.text = byDayActivities[6].toString()
        holder.saturday.text = byDayActivities[7].toString()
    }

    override fun getItemCount(): Int {
        Timber.d("MainMeDevicesAdapter getItemCount: ${mainMeState.bandData.size}")
        return mainMeState.bandData.size
    }




    /**
     * The swiped row stays gone until the user answers. OK deletes the band and removes the row
     * only once deleteBand calls back. Cancel or Back redraws everything to bring the row back.
     */
    override fun onItemDismiss(position: Int) {
        //Delete pop up
        AlertDialog.Builder(context)
                .setMessage("Are you sure?")
                .setTitle("Delete Band?")
                .setPositiveButton("ok"){dialog, which ->
                    mainMeState.deleteBand(mainMeState.bandData[position].bandSerialNumber){
                        notifyItemRemoved(position)
                    }
                }.setNegativeButton("cancel"){dialog, which ->
                    notifyDataSetChanged()
                }.setOnCancelListener {
                    // Back closes the dialog as cancel does, so the row comes back too.
                    notifyDataSetChanged()
                }.create().apply {

                    // Tapping outside cannot close the dialog, so the user has to answer through
                    // the buttons or Back.
                    setCanceledOnTouchOutside(false)

                }.show()

    }

    class MainMeDevicesViewHolder(var parentView: View) : RecyclerView.ViewHolder(parentView) {

        var bandIdentification: TextView = parentView.findViewById(R.id.band_identification)

        var monday: TextView = parentView.findViewById(R.id.activity_mon_value)
        var tuesday: TextView = parentView.findViewById(R.id.activity_tue_value)
        var wednesday: TextView = parentView.findViewById(R.id.activity_wed_value)
        var thursday: TextView = parentView.findViewById(R.id.activity_thu_value)
        var friday: TextView = parentView.findViewById(R.id.activity_fri_value)
        var saturday: TextView = parentView.findViewById(R.id.activity_sat_value)
        var sunday: TextView = parentView.findViewById(R.id.activity_sun_value)

    }

    interface MainMeInterfaceListener {
        fun onBandSelected(serialNumber: String, hand: String, detailTitle: String)
    }



}
