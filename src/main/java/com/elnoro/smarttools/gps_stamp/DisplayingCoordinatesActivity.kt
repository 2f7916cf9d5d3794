/*
 * Two screens of the GPS stamp settings share one coordinate format choice, held as an index in
 * AppManager. This file shows a fixed list of seven formats, each with a sample coordinate, and
 * marks the one whose index equals stampCordType. Tapping a row stores that row's index, saves
 * AppManager right away and redraws the list so the mark moves.
 */
package com.elnoro.smarttools.gps_stamp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elnoro.smarttools.R
import com.elnoro.smarttools.utils.AppManager

class DisplayingCoordinatesActivity : AppCompatActivity() {

    /**
     * Closes this screen and returns to the activity below it on the back stack.
     */
    fun btnBackClick(view: View?) {
        finish()
    }

    private inner class CoordinatesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Index in this list is the coordinate type stored as AppManager stampCordType. The order must
         * match GpsStampSettingsActivity.arrTitles, which shows the chosen title.
         */
        var arrTitles = arrayOf(
            "Dec Degs",
            "Dec Degs Micro",
            "Dec Mins",
            "Deg Min Secs",
            "Dec Mins Secs",
            "UTM",
            "MGRS, USNG"
        )
        /**
         * Sample text for the title at the same index. getItemCount uses arrTitles.size, so this
         * array needs at least as many entries, or onBindViewHolder throws for the missing
         * positions.
         */
        var arrCoord = arrayOf(
            "38.959390°  -95.265483°",
            "38.959390N  95.265483W",
            "3857.5634N  09515.92890W",
            "38°57'33.804\"N  95°15'55.739\"W",
            "385733.804N  0951555.739W",
            "15S 303704E  4314710N",
            "15S UD 03704 14710"
        )

        override fun getItemCount(): Int {
            return arrTitles.size
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            // Every holder comes from onCreateViewHolder, which only builds RegularViewHolder, so
            // this cast holds.
            val holder = viewHolder as RegularViewHolder
            holder.txtTitle.text = arrTitles[position]
            holder.txtCoord.text = arrCoord[position]
            // Only the row whose index equals the stored type shows the dot, e.g. stampCordType 3
            // marks "Deg Min Secs".
            holder.imgDot.isSelected = AppManager.getInstance().stampCordType == position
            // The tag is set again on each bind because a recycled row view can be bound to a
            // different position.
            holder.itemView.tag = position
            holder.itemView.setOnClickListener { v ->
                // The row's tag holds its position, which is the selected coordinate type
                AppManager.getInstance().stampCordType = v.tag as Int
                AppManager.getInstance().save()
                // The whole list is rebound because two rows change at once: the old row loses its
                // dot and the new row gains it.
                notifyDataSetChanged()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // attachToRoot is false because RecyclerView adds the row view to itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_selected_cord, parent, false)
            return RegularViewHolder(view)
        }

        private inner class RegularViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var imgDot: ImageView = itemView.findViewById(R.id.imgDot)
            var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
            var txtCoord: TextView = itemView.findViewById(R.id.txtCoord)

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_displaying_coordinates)
        val view = findViewById<RecyclerView>(R.id.recView)
        // The list length never changes, so RecyclerView can skip measuring itself again when
        // items update.
        view.setHasFixedSize(true)
        view.layoutManager = LinearLayoutManager(this)
        view.adapter = CoordinatesAdapter()
    }

    companion object {
        fun start(context: Context) {
            val starter = Intent(context, DisplayingCoordinatesActivity::class.java)
            context.startActivity(starter)
        }
    }
}
