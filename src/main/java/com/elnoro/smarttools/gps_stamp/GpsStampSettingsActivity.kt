/*
 * A settings screen that reads and writes stamp options held in the AppManager singleton. Each
 * listener registered in onCreate writes a change straight into AppManager in memory. onResume
 * copies the stored values back onto the controls and the label of the chosen coordinate format,
 * and onPause saves them. The format itself is picked in DisplayingCoordinatesActivity, and
 * returning from it runs onResume again, so the label shows the new choice.
 */
package com.elnoro.smarttools.gps_stamp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.llollox.androidtoggleswitch.widgets.ToggleSwitch
import com.elnoro.smarttools.R
import com.elnoro.smarttools.utils.AppManager

class GpsStampSettingsActivity : AppCompatActivity() {
    private fun initListeners() {
        findViewById<ImageView>(R.id.btnBack).setOnClickListener { onBackPressed() }
        findViewById<ToggleSwitch>(R.id.north_toggle).setOnChangeListener(object : ToggleSwitch.OnChangeListener {
            override fun onToggleSwitchChanged(position: Int) {
                // Toggle position 0 means true north, and any other position means false;
                // reloadData maps the flag back to 0 or 1.
                AppManager.getInstance().isTrueNorth = position == 0
            }
        })
        findViewById<ToggleSwitch>(R.id.date_toggle).setOnChangeListener(object : ToggleSwitch.OnChangeListener {
            override fun onToggleSwitchChanged(position: Int) {
                // The toggle position is stored as the format type unchanged, so the order of the
                // toggle's options must match the meaning of these values.
                AppManager.getInstance().dateFormatType = position
            }
        })
        findViewById<ToggleSwitch>(R.id.time_toggle).setOnChangeListener(object : ToggleSwitch.OnChangeListener {
            override fun onToggleSwitchChanged(position: Int) {
                AppManager.getInstance().timeFormatType = position
            }
        })
        // The switch with the time format id controls whether the time is shown.
        findViewById<Switch>(R.id.displayingTimeFormatSwitch).setOnCheckedChangeListener { buttonView, isChecked -> AppManager.getInstance().isTimeVisible = isChecked }
        findViewById<Switch>(R.id.displayingGmtTimeSwitch).setOnCheckedChangeListener { buttonView, isChecked -> AppManager.getInstance().isGmtTimeVisible = isChecked }
        findViewById<Switch>(R.id.displayingCoordinatesSwitch).setOnCheckedChangeListener { buttonView, isChecked -> AppManager.getInstance().isCoordinatesVisible = isChecked }
        findViewById<Switch>(R.id.displayingAddressSwitch).setOnCheckedChangeListener { buttonView, isChecked -> AppManager.getInstance().isAddressVisible = isChecked }
        findViewById<Switch>(R.id.displayingDateSwitch).setOnCheckedChangeListener { buttonView, isChecked -> AppManager.getInstance().isDateVisible = isChecked }
    }

    /**
     * Runs on every onResume. A Switch calls its change listener when isChecked changes its state,
     * and that listener writes back the same value that was just read here.
     */
    private fun reloadData() {
        findViewById<ToggleSwitch>(R.id.north_toggle).checkedPosition = if (AppManager.getInstance().isTrueNorth) 0 else 1
        findViewById<ToggleSwitch>(R.id.time_toggle).checkedPosition = AppManager.getInstance().timeFormatType
        findViewById<ToggleSwitch>(R.id.date_toggle).checkedPosition = AppManager.getInstance().dateFormatType
        findViewById<Switch>(R.id.displayingDateSwitch).isChecked = AppManager.getInstance().isDateVisible
        findViewById<Switch>(R.id.displayingAddressSwitch).isChecked = AppManager.getInstance().isAddressVisible
        findViewById<Switch>(R.id.displayingCoordinatesSwitch).isChecked = AppManager.getInstance().isCoordinatesVisible
        findViewById<Switch>(R.id.displayingGmtTimeSwitch).isChecked = AppManager.getInstance().isGmtTimeVisible
        findViewById<Switch>(R.id.displayingTimeFormatSwitch).isChecked = AppManager.getInstance().isTimeVisible
    }

    fun btnSelectCoordClick(view: View?) {
        DisplayingCoordinatesActivity.start(view!!.context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gps_stamp_settings_activity)
        initListeners()
    }

    override fun onPause() {
        super.onPause()
        // Saving here keeps changes made on this screen, including when
        // DisplayingCoordinatesActivity opens on top of it.
        AppManager.getInstance().save()
    }

    override fun onResume() {
        super.onResume()
        // stampCordType is used as an index, so it must be in 0..6; any other value throws here.
        findViewById<TextView>(R.id.btnSelectedCoordinates).text = arrTitles[AppManager.getInstance().stampCordType]
        reloadData()
    }

    companion object {
        /**
         * The order must match the adapter's titles in DisplayingCoordinatesActivity, since both
         * are indexed by stampCordType.
         */
        val arrTitles = arrayOf(
            "Dec Degs",
            "Dec Degs Micro",
            "Dec Mins",
            "Deg Min Secs",
            "Dec Mins Secs",
            "UTM",
            "MGRS, USNG"
        )

        /**
         * Lets Java code call GpsStampSettingsActivity.start(context) without going through
         * Companion.
         */
        @JvmStatic
        fun start(context: Context) {
            val starter = Intent(context, GpsStampSettingsActivity::class.java)
            context.startActivity(starter)
        }
    }
}
