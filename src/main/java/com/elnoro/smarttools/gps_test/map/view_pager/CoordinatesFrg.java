/*
 * Shows the device location in seven coordinate formats and lets the user copy or share them.
 * onAttach keeps the host GpsTestMainActivity, and every other method relies on it. onCreateView
 * inflates the layout once, restores seven toggles from configSettings and caches the text views.
 * onResume subscribes once to the activity's TaskInfo LiveData. The observer then sends locations
 * to updateCoordinates, and sends page-0 Copy and PrepareShare messages through prepareText to the
 * clipboard or back to the activity. Each method catches its own exceptions and records them to
 * Crashlytics instead of rethrowing.
 */
package com.elnoro.smarttools.gps_test.map.view_pager;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.gps_test.GpsTestMainActivity;
import com.elnoro.smarttools.gps_stamp.utils.CoordinateConverter;
import com.elnoro.smarttools.gps_test.common.Enums;
import com.elnoro.smarttools.gps_test.model.TaskInfo;

public class CoordinatesFrg extends Fragment implements View.OnClickListener
{
    /**
     * Host activity, null until onAttach. It supplies configSettings, system services and
     * scheduleTask, and it is the lifecycle owner of the subscription.
     */
    private GpsTestMainActivity context;
    /**
     * Non-null after the first onResume, which keeps the observer from being registered twice.
     */
    private LiveData<TaskInfo> taskInfoChanged;

    /**
     * Cached after the first inflate so that later onCreateView calls return the same widgets the
     * fields already point to.
     */
    private View rootView;
    /**
     * Each toggle mirrors one boolean in configSettings, and onClick keeps the two in step.
     */
    private RadioButton radioBtnOne;
    private RadioButton radioBtnTwo;
    private RadioButton radioBtnThree;
    private RadioButton radioBtnFour;
    private RadioButton radioBtnFive;
    private RadioButton radioBtnSix;
    private RadioButton radioBtnSeven;
    /**
     * Each holds one format's "lat    lon" text, written by updateCoordinates and read back by
     * prepareText.
     */
    private TextView decDegsTxt;
    private TextView decDegsMicroTxt;
    private TextView decMinsTxt;
    private TextView degMinSecsTxt;
    private TextView decMinsSecsTxt;
    private TextView utmTxt;
    private TextView mgrsTxt;

    @Override
    public void onResume() {
        try {
            super.onResume();
            // onResume runs on every return to the foreground, but the subscription must be made
            // only once per fragment instance.
            if (taskInfoChanged == null) {
                taskInfoChanged = context.getTaskInfoForObserve();
                // The activity, not the fragment, is passed as owner, so the subscription follows
                // the activity's lifecycle.
                taskInfoChanged .observe(context, taskInfoObserver);
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    Observer<TaskInfo> taskInfoObserver = new Observer<TaskInfo>() {
        @Override
        public void onChanged(TaskInfo taskInfo)
        {
            try {
                // Messages other than these three are ignored.
                switch (taskInfo.liveDataMsg)
                {
                    case UpdateLocationInfo:
                        // The instanceof check also rejects null data, so a message without a
                        // Location does nothing.
                        if (taskInfo.data instanceof Location)
                        {
                            updateCoordinates((Location) taskInfo.data);
                        }
                        break;
                    case Copy:
                        if (taskInfo.data instanceof Integer)
                        {
                            Integer page = (Integer) taskInfo.data;
                            // Only page 0 triggers the copy; any other Integer is ignored.
                            if(page == 0)
                            {
                                copyInfo();
                            }
                        }
                        break;
                    case PrepareShare:
                        if(taskInfo.data instanceof Integer)
                        {
                            Integer page = (Integer) taskInfo.data;
                            // Same rule as Copy: only page 0 prepares the share text.
                            if(page == 0)
                            {
                                shareInfo();
                            }

                        }
                        break;
                }

            } catch (Exception e){
                NVApplication.firebaseCrashlytics.recordException(e);
            }

        }
    };

    /**
     * Builds the seven-format text, puts it on the clipboard as plain text and asks the activity
     * to show a "Copied" toast.
     */
    private void copyInfo()
    {
        try
        {
            String coordText = prepareText();

            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("label", coordText);
            clipboard.setPrimaryClip(clip);
            // The toast is requested through the activity's task queue rather than shown from
            // here.
            context.scheduleTask(Enums.LiveDataMsg.ShowToastMsg, "Copied");

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Builds seven label-and-value pairs, each on its own line, for example "Dec Degs\n<lat>
     * <lon>\n" followed by the other six. If a text view is null, the exception is recorded and
     * the text built so far is returned.
     */
    private String prepareText()
    {
        String coordText = null;
        try {
            coordText = "Dec Degs" + "\n";
            coordText += decDegsTxt.getText() + "\n";
            coordText += "Dec Degs Micro" + "\n";
            coordText += decDegsMicroTxt.getText() + "\n";
            coordText += "Dec Mins" + "\n";
            coordText += decMinsTxt.getText() + "\n";
            coordText += "Deg Min Secs" + "\n";
            coordText += degMinSecsTxt.getText() + "\n";
            coordText += "Dec Mins Secs" + "\n";
            coordText += decMinsSecsTxt.getText() + "\n";
            coordText += "UTM" + "\n";
            coordText += utmTxt.getText() + "\n";
            // This label covers the value of mgrsTxt.
            coordText += "MGRS,USNG" + "\n";
            coordText += mgrsTxt.getText() + "\n";

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
        return coordText;
    }

    /**
     * Does not share anything itself: it hands the text to the activity as a Share task.
     */
    private void shareInfo()
    {
        try
        {
            String coordText = prepareText();
            context.scheduleTask(Enums.LiveDataMsg.Share,coordText);
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Converts one Location into seven strings and fills the text views. All conversions run
     * before any view is touched, so if one converter throws, no view changes.
     */
    private void updateCoordinates(Location loc)
    {
        try {
            // Declared in the same order as the text views they fill.
            String coord_one, coord_two, coord_three, coord_four, coord_five, coord_six, coord_seven;
            double lat = loc.getLatitude();
            double lng = loc.getLongitude();

            // truncate to six decimal places, toward zero
            double g_lat = (long) (lat * 1000000) / 1000000d;
            // Example: 151.2092955 becomes 151.209295, and -151.2092955 becomes -151.209295.
            double g_lon = (long) (lng * 1000000) / 1000000d;

            // The first five formats join latitude and longitude with four spaces. Where a boolean
            // is passed, it is true for the latitude call and false for the longitude call.
            coord_one = CoordinateConverter.decDegs(g_lat) + "    " + CoordinateConverter.decDegs(g_lon);
            coord_two = CoordinateConverter.decDegsMicro(g_lat, true) + "    " + CoordinateConverter.decDegsMicro(g_lon, false);
            coord_three = CoordinateConverter.decMins(g_lat, true) + "    " + CoordinateConverter.decMins(g_lon, false);
            coord_four = CoordinateConverter.degMinSecs(g_lat, true) + "    " + CoordinateConverter.degMinSecs(g_lon, false);
            coord_five = CoordinateConverter.decMinSecs(g_lat, true) + "    " + CoordinateConverter.decMinSecs(g_lon, false);
            // UTM and MGRS each take both coordinates together and return one combined string.
            coord_six = CoordinateConverter.utmFromLatLon(g_lat, g_lon);
            coord_seven = CoordinateConverter.mgrsFromLatLon(g_lat, g_lon);

            decDegsTxt.setText(coord_one);
            decDegsMicroTxt.setText(coord_two);
            decMinsTxt.setText(coord_three);
            degMinSecsTxt.setText(coord_four);
            decMinsSecsTxt.setText(coord_five);
            utmTxt.setText(coord_six);
            mgrsTxt.setText(coord_seven);

        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * The host must be a GpsTestMainActivity. If the cast fails, the exception is recorded and
     * context stays null.
     */
    @Override
    public void onAttach(Context context)
    {
        try {
            super.onAttach(context);
            this.context = (GpsTestMainActivity) context;
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Turns each radio button into an on/off toggle whose state is stored in configSettings.
     */
    @Override
    public void onClick(View view)
    {
        try {
            switch (view.getId())
            {
                case R.id.coordinatesRadioBtnOne:
                    // The stored value, not the button's own state, drives the flip. A click can
                    // check a RadioButton but not uncheck it, so the code sets the state
                    // explicitly. For example, stored true leads to setChecked(false) and a stored
                    // false.
                    boolean radioBtnOne_val = context.configSettings.getCoordRadioBtnOne();
                    ((RadioButton) view).setChecked(!radioBtnOne_val);
                    // The expression !x ? true : false is simply !x, so the stored value flips.
                    context.configSettings.setCoordRadioBtnOne(!radioBtnOne_val ? true : false);
                    break;
                case R.id.coordinatesRadioBtnTwo:
                    boolean radioBtnTwo_val = context.configSettings.getCoordRadioBtnTwo();
                    ((RadioButton) view).setChecked(!radioBtnTwo_val);
                    context.configSettings.setCoordRadioBtnTwo(!radioBtnTwo_val ? true : false);
                    break;
                case R.id.coordinatesRadioBtnThree:
                    boolean radioBtnThree_val = context.configSettings.getCoordRadioBtnThree();
                    ((RadioButton) view).setChecked(!radioBtnThree_val);
                    context.configSettings.setCoordRadioBtnThree(!radioBtnThree_val ? true : false);
                    break;
                case R.id.coordinatesRadioBtnFour:
                    boolean radioBtnFour_val = context.configSettings.getCoordRadioBtnFour();
                    ((RadioButton) view).setChecked(!radioBtnFour_val);
                    context.configSettings.setCoordRadioBtnFour(!radioBtnFour_val ? true : false);
                    break;
                case R.id.coordinatesRadioBtnFive:
                    boolean radioBtnFive_val = context.configSettings.getCoordRadioBtnFive();
                    ((RadioButton) view).setChecked(!radioBtnFive_val);
                    context.configSettings.setCoordRadioBtnFive(!radioBtnFive_val ? true : false);
                    break;
                case R.id.coordinatesRadioBtnSix:
                    boolean radioBtnSix_val = context.configSettings.getCoordRadioBtnSix();
                    ((RadioButton) view).setChecked(!radioBtnSix_val);
                    context.configSettings.setCoordRadioBtnSix(!radioBtnSix_val ? true : false);
                    break;
                case R.id.coordinatesRadioBtnSeven:
                    boolean radioBtnSeven_val = context.configSettings.getCoordRadioBtnSeven();
                    ((RadioButton) view).setChecked(!radioBtnSeven_val);
                    context.configSettings.setCoordRadioBtnSeven(!radioBtnSeven_val ? true : false);
                    break;
            }
        } catch (Exception e) {
            NVApplication.firebaseCrashlytics.recordException(e);
        }
    }

    /**
     * Runs its setup only once. Later calls skip it and return the cached view, keeping the
     * earlier widget states.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (rootView == null)
        {
            try {
                rootView = inflater.inflate(R.layout.fragment_coordinates, container, false);

                radioBtnOne = rootView.findViewById(R.id.coordinatesRadioBtnOne);
                radioBtnTwo = rootView.findViewById(R.id.coordinatesRadioBtnTwo);
                radioBtnThree = rootView.findViewById(R.id.coordinatesRadioBtnThree);
                radioBtnFour = rootView.findViewById(R.id.coordinatesRadioBtnFour);
                radioBtnFive = rootView.findViewById(R.id.coordinatesRadioBtnFive);
                radioBtnSix = rootView.findViewById(R.id.coordinatesRadioBtnSix);
                radioBtnSeven = rootView.findViewById(R.id.coordinatesRadioBtnSeven);

                // The checked states are restored from settings before the listeners are attached.
                radioBtnOne.setChecked(context.configSettings.getCoordRadioBtnOne());
                radioBtnTwo.setChecked(context.configSettings.getCoordRadioBtnTwo());
                radioBtnThree.setChecked(context.configSettings.getCoordRadioBtnThree());
                radioBtnFour.setChecked(context.configSettings.getCoordRadioBtnFour());
                radioBtnFive.setChecked(context.configSettings.getCoordRadioBtnFive());
                radioBtnSix.setChecked(context.configSettings.getCoordRadioBtnSix());
                radioBtnSeven.setChecked(context.configSettings.getCoordRadioBtnSeven());

                // All seven buttons share this fragment as listener, and onClick tells them apart
                // by view id.
                radioBtnOne.setOnClickListener(this);
                radioBtnTwo.setOnClickListener(this);
                radioBtnThree.setOnClickListener(this);
                radioBtnFour.setOnClickListener(this);
                radioBtnFive.setOnClickListener(this);
                radioBtnSix.setOnClickListener(this);
                radioBtnSeven.setOnClickListener(this);

                // The ids One to Seven match, in order, the seven formats computed in
                // updateCoordinates.
                decDegsTxt = rootView.findViewById(R.id.coordinatesOne);
                decDegsMicroTxt = rootView.findViewById(R.id.coordinatesTwo);
                decMinsTxt = rootView.findViewById(R.id.coordinatesThree);
                degMinSecsTxt = rootView.findViewById(R.id.coordinatesFour);
                decMinsSecsTxt = rootView.findViewById(R.id.coordinatesFive);
                utmTxt = rootView.findViewById(R.id.coordinatesSix);
                mgrsTxt = rootView.findViewById(R.id.coordinatesSeven);
             } catch (Exception e) {
                // Fields looked up before a failure keep their views, later ones stay null, and a
                // partly set-up rootView is still returned.
                NVApplication.firebaseCrashlytics.recordException(e);
            }
        }
        // Null only if the first inflate threw.
        return rootView;
    }
}
