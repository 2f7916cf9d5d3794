/*
 * Runs a compass screen whose heading, leveler and arc are handed to CompassMagnetic. The class
 * itself fills in the other readouts: coordinates, course, accuracy, altitude, speed, an
 * altitude-based density level, barometric pressure and magnetic field strength. Location arrives
 * as a local broadcast, and the receiver calls update with the location held by the AppManager
 * singleton. Pressure comes from the device pressure sensor, or from weather updates when the
 * device has none. AppManager also holds the unit, north, coordinate-format and theme settings,
 * which are read on every redraw and saved on every toggle. onViewCreated must run first because
 * onResume and onPause use the compass and sensor manager it sets up.
 */
package com.elnoro.smarttools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnoro.smarttools.utils.AppManager;
import com.elnoro.smarttools.utils.CompassMagnetic;
import com.elnoro.smarttools.utils.CustomTypefaceSpan;
import com.elnoro.smarttools.weather_app.Typefaces;
import com.elnoro.smarttools.gps_stamp.utils.UnitConverter;
import com.elnoro.smarttools.weather.WeatherCallBack;
import com.elnoro.smarttools.weather.WeatherInfo;
import com.elnoro.smarttools.weather.YahooWeatherHelper;
import com.elnoro.smarttools.widgets.ArcView;

import java.util.Locale;

public class CompassFragment extends Fragment implements SensorEventListener {

	private ImageView imgLevelerBG, imgLeveler, imgAlt, imgSpeed, imgCompass;
	private ImageView btnHeading;
	private ArcView arcView;
	private TextView txtMagneticTrue, txtImperialMetric, txtHeading, txtLat, txtLng, txtCourse, txtAccuracy, txtMagneticField;
	private TextView txtAlt, txtSpeed, txtBarPres, txtDensity, txtStartHeading;
	private View layCalibration;
	private View layStartHeading;

	private CompassMagnetic compass;

	private SensorManager mSensorManager;

	/**
	 * Wall-clock milliseconds when the calibration panel was last hidden. Starting at zero means
	 * the first low-accuracy report can show the panel at once.
	 */
	private long calibrationDialogCloseTime = 0;
	/**
	 * Quiet period of 30 seconds after the panel is hidden, during which low accuracy does not
	 * bring it back.
	 */
	private static final int CALIBRATION_CHECK_DELAY = 30000;
	/**
	 * True for 1300 ms after a refresh tap; update returns early meanwhile so the cleared fields
	 * stay blank.
	 */
	private boolean setDataDeny = false;

	/**
	 * Registered only when the device has no pressure sensor, so weather data then supplies the
	 * pressure readout.
	 */
	WeatherCallBack listener = new WeatherCallBack() {

		@Override
		public void weatherUpdated(WeatherInfo weatherInfo) {
			// A weather result can arrive after the fragment is detached; the views are left alone
			// then.
			if (getActivity() == null) return;
			if (weatherInfo.atmospherePressure != null && weatherInfo.atmospherePressure.length() > 0) {
				try {
					String s;
					String unitName;
					if (AppManager.getInstance().isMetric) {
						// Metric shows the weather string unchanged, with no parsing.
						s = String.format(Locale.US, "%s", weatherInfo.atmospherePressure);
						unitName = " mbar";
					} else {
						// Imperial parses the string as a double. Non-numeric text throws here and
						// falls to the catch, which shows N/A.
						s = String.format(Locale.US, "%.3f",
								UnitConverter.millibarsToInchesOfMercury(Double.valueOf(weatherInfo.atmospherePressure)));
						unitName = " in";
					}
					SpannableString ss = new SpannableString(s + unitName);
					// Shrinks only the unit suffix. For example, "1013" + " mbar" gives a span
					// from index 4 to 9.
					ss.setSpan(new RelativeSizeSpan(0.764f), s.length(), s.length() + unitName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					txtBarPres.setText(ss);
				} catch (Exception e) {
					txtBarPres.setText("N/A");
					e.printStackTrace();
				}
			} else {
				txtBarPres.setText("N/A");
			}
		}

		// A failed weather update leaves the last pressure text in place.
		@Override
		public void updateFailed(WeatherInfo weatherInfo, boolean serverFailed) {

		}
	};

	BroadcastReceiver locationUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent's contents are not read; the shared current location is redrawn instead.
			update(AppManager.getInstance().currentLocation);
		}
	};

	private void findViews(View view) {
		imgLevelerBG = view.findViewById(R.id.imgLevelerBG);
		imgLeveler = view.findViewById(R.id.imgLeveler);
		arcView = view.findViewById(R.id.arcView);
		txtMagneticTrue = view.findViewById(R.id.txtMagneticTrue);
		txtImperialMetric = view.findViewById(R.id.txtImperialMetric);
		txtHeading = view.findViewById(R.id.txtHeading);
		imgAlt = view.findViewById(R.id.imgAlt);
		imgSpeed = view.findViewById(R.id.imgSpeed);
		imgCompass = view.findViewById(R.id.imgCompass);
		btnHeading = view.findViewById(R.id.btnHeading);
		txtLat = view.findViewById(R.id.txtLat);
		txtLng = view.findViewById(R.id.txtLng);
		txtCourse = view.findViewById(R.id.txtCourse);
		txtAccuracy = view.findViewById(R.id.txtAccuracy);
		txtMagneticField = view.findViewById(R.id.txtMagneticField);
		txtAlt = view.findViewById(R.id.txtAlt);
		txtSpeed = view.findViewById(R.id.txtSpeed);
		txtBarPres = view.findViewById(R.id.txtBarPres);
		txtDensity = view.findViewById(R.id.txtDensity);
		layCalibration = view.findViewById(R.id.layCalibration);
		layStartHeading = view.findViewById(R.id.layStartHeading);
		txtStartHeading = view.findViewById(R.id.txtStartHeading);
	}

	private SpannableString getFirstBoldSpannableString(String value, String unit) {
		// getString and the typeface lookup need an attached fragment, so an empty string is
		// returned when detached.
		if (getActivity() == null) return new SpannableString("");
		// The space is added only when unit is non-empty. For example, ("12", "M") becomes "12
		// M".
		if (unit.length() > 0) {
			unit = " " + unit;
		}
		SpannableString ss = new SpannableString(value + unit);
		Typeface typefaceBold = Typefaces.get(getActivity(), getString(R.string.font_arial_bold));
		// Only the value is bold; the unit keeps the view's own typeface and size.
		ss.setSpan(new CustomTypefaceSpan("", typefaceBold), 0, value.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return ss;
	}

	/**
	 * Draws the value in regular Arial and the unit at 51% size. For example, ("1200", "M") gives
	 * "1200 M", with the typeface on 0–4 and the size span on 4–6.
	 */
	private SpannableString getSpannableString(String value, String unit) {
		if (getActivity() == null) return new SpannableString("");
		if (unit.length() > 0) {
			unit = " " + unit;
		}
		SpannableString ss = new SpannableString(value + unit);
		Typeface typeface = Typefaces.get(getActivity(), getString(R.string.font_arial));
		ss.setSpan(new CustomTypefaceSpan("", typeface), 0, value.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		ss.setSpan(new RelativeSizeSpan(0.51f), value.length(), value.length() + unit.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return ss;
	}

	private void initListeners(View view) {
		view.findViewById(R.id.btnCloseCalibration).setOnClickListener(v -> closeCalibrationView());
		view.findViewById(R.id.btnSettings).setOnClickListener(v -> {
			startActivity(new Intent(getContext(), SettingsActivity.class));
		});
		view.findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps during the 1300 ms window are ignored, so repeated taps send no extra
				// weather requests.
				if (setDataDeny) {
					return;
				}

				YahooWeatherHelper.getInstance().updateWeather(AppManager.getInstance().currentLocation);

				setDataDeny = true;
				// Pressure and field strength are not cleared; they refresh from their own
				// sources.
				txtLat.setText("");
				txtLng.setText("");
				txtCourse.setText("");
				txtAccuracy.setText("");
				txtAlt.setText("");
				txtSpeed.setText("");
				txtDensity.setText("");

				// The flag is cleared on the main looper after 1300 ms. The next location
				// broadcast after that refills the fields.
				new Handler().postDelayed(() -> {
					setDataDeny = false;
				}, 1300);
			}
		});
		view.findViewById(R.id.btnThemes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cycles through three themes: 0, 1, 2, then (2 + 1) % 3 = 0 again.
				AppManager.getInstance().themeType = (AppManager.getInstance().themeType + 1) % 3;
				AppManager.getInstance().save();
				((MainActivity) getActivity()).applyTheme();
			}
		});
		view.findViewById(R.id.btnHeading).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's selected state is the only record of whether heading mode is on.
				btnHeading.setSelected(!btnHeading.isSelected());
				if (btnHeading.isSelected()) compass.startHeading();
				else compass.stopHeading();
			}
		});

		txtMagneticTrue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Flips and persists the setting, then redraws the label so the highlighted word
				// matches.
				AppManager.getInstance().isTrueNorth = !AppManager.getInstance().isTrueNorth;
				AppManager.getInstance().save();
				setMagneticTrue();

				// Each toggle ends by sending the application's SHOW_AD local broadcast.
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
			}
		});

		txtImperialMetric.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppManager.getInstance().isMetric = !AppManager.getInstance().isMetric;
				AppManager.getInstance().save();
				setImperialMetric();

				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(NVApplication.SHOW_AD));
			}
		});
	}

	private void setImperialMetric() {
		SpannableString ss = new SpannableString("IMPERIAL\nMETRIC");
		if (!AppManager.getInstance().isMetric) {
			// "IMPERIAL" is 0–8, the newline is at 8 and "METRIC" is 9–15. The active word turns
			// white; the other keeps the view's colour.
			ss.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, 8, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		} else {
			ss.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 9, 15, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		txtImperialMetric.setText(ss);

		// Redraws the location readouts in the new units.
		update(AppManager.getInstance().currentLocation);

		// Asks for weather again, passing null rather than a location, so weather-sourced pressure
		// can be redrawn in the new unit.
		YahooWeatherHelper.getInstance().updateWeather(null);
	}

	private void setMagneticTrue() {
		SpannableString ss = new SpannableString("MAGNETIC\nTRUE");
		if (!AppManager.getInstance().isTrueNorth) {
			// "MAGNETIC" is 0–8 and "TRUE" is 9–13.
			ss.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 0, 8, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		} else {
			ss.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")), 9, 13, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		txtMagneticTrue.setText(ss);
	}

	private void update(Location location) {
		// Before the first fix the location is null and the fields keep their previous text.
		if (location == null || setDataDeny)
			return;

		// cordType 0 shows degrees-minutes-seconds and 1 shows degrees-decimal-minutes. Any other
		// value shows decimal degrees with six places, e.g. 48.8584 becomes "48.858400°".
		if (AppManager.getInstance().cordType == 0) {
			txtLat.setText(UnitConverter.convertLatitudeToDMS(location.getLatitude()));
			txtLng.setText(UnitConverter.convertLongitudeToDMS(location.getLongitude()));
		} else if (AppManager.getInstance().cordType == 1) {
			txtLat.setText(UnitConverter.convertCoordinateToDMM(location.getLatitude()));
			txtLng.setText(UnitConverter.convertCoordinateToDMM(location.getLongitude()));
		} else {
			txtLat.setText(String.format(Locale.US, "%f°", location.getLatitude()));
			txtLng.setText(String.format(Locale.US, "%f°", location.getLongitude()));
		}
		// The bearing is formatted with a leading space and one decimal.
		txtCourse.setText(String.format(Locale.US, " %.1f°", location.getBearing()));
		double accuracy = location.getAccuracy();
		double altitude = location.getAltitude();
		double speed = location.getSpeed();
		if (AppManager.getInstance().isMetric) {
			txtAccuracy.setText(getFirstBoldSpannableString(String.format(Locale.US, "+/- %.1f", accuracy), "METER"));
			// An altitude of exactly 0 is skipped, keeping the previous text. The int cast
			// truncates, so 123.9 m shows "123 M".
			if (altitude != 0)
				txtAlt.setText(getSpannableString(String.valueOf((int) altitude), "M"));
			txtSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.mpsToKmh(speed)), "KM/H"));
		} else { //imperial
			txtAccuracy.setText(getFirstBoldSpannableString(String.format(Locale.US, "+/- %.1f",
					UnitConverter.meterToFeet(accuracy)), "FEET"));
			if (altitude != 0)
				txtAlt.setText(getSpannableString(String.valueOf((int) UnitConverter.meterToFeet(altitude)), "FT"));
			txtSpeed.setText(getSpannableString(String.format(Locale.US, "%.1f", UnitConverter.mpsToMph(speed)), "MPH"));
		}

		String density;

		// Thresholds test altitude in meters whatever the display unit. 5500 and above gives VERY
		// LOW, 3300 up to below 5500 gives LOW, and anything lower, including negative values,
		// gives IN NORM.
		if (altitude >= 5500) {
			density = "VERY LOW";
		} else if (altitude >= 3300) {
			density = "LOW";
		} else {
			density = "IN NORM";
		}

		txtDensity.setText(density);
	}

	/**
	 * Returns true only if the panel was visible and has just been hidden. Recording the time
	 * starts the 30-second quiet period.
	 */
	public boolean closeCalibrationView() {
		if (layCalibration != null && layCalibration.getVisibility() == View.VISIBLE) {
			layCalibration.setVisibility(View.GONE);
			calibrationDialogCloseTime = System.currentTimeMillis();
			return true;
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		return inflater.inflate(R.layout.fragment_compass, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		findViews(view);
		initListeners(view);

		compass = new CompassMagnetic(getActivity());
		compass.setArrowImageView(imgCompass);
		compass.setAzimuthTextView(txtHeading);
		compass.setArcView(arcView);
		compass.setStartAngleViews(layStartHeading, txtStartHeading);
		// View sizes and positions are zero until the first layout pass, so this work waits for
		// it. The listener removes itself first, so it runs once.
		imgAlt.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					imgAlt.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					imgAlt.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				// Lifts each icon by its own height, e.g. y 400 with height 48 becomes 352.
				// Running this again would lift the icons again.
				imgAlt.setY(imgAlt.getY() - imgAlt.getHeight());
				imgSpeed.setY(imgSpeed.getY() - imgSpeed.getHeight());

				// Passes the leveler the background width and the bubble's laid-out starting left
				// and top.
				int width = imgLevelerBG.getWidth();
				float left = imgLeveler.getLeft();
				float top = imgLeveler.getTop();
				compass.setLeveler(imgLeveler, width, left, top);
			}
		});

		// The receiver is registered before the first update, so later fixes reach the screen. The
		// immediate update shows any location already held.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(locationUpdatedReceiver,
				new IntentFilter(NVApplication.LOCATION_UPDATED));
		update(AppManager.getInstance().currentLocation);

		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager != null) {
			Sensor pressureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
			if (pressureSensor != null) {
				// The choice between sensor and weather is made only here. onResume re-registers
				// sensors but never adds the weather listener.
				mSensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_UI);
			} else {
				YahooWeatherHelper.getInstance().addWeatherListener(listener);
			}
			Sensor magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (magneticSensor != null) {
				mSensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_UI);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Undoes the registrations made in onViewCreated.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationUpdatedReceiver);
		if (mSensorManager != null) mSensorManager.unregisterListener(this);
		YahooWeatherHelper.getInstance().removeWeatherListener(listener);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops compass updates and drops both sensor listeners while the fragment is not visible.
		compass.stop();
		if (mSensorManager != null) mSensorManager.unregisterListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Redraws both toggle labels from saved settings. setImperialMetric also refreshes the
		// location readouts and requests weather.
		setMagneticTrue();
		setImperialMetric();
		compass.start();
		// Registers again what onPause unregistered; on the first resume the sensors are already
		// registered, and a second registration changes nothing.
		if (mSensorManager != null) {
			Sensor pressureSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
			if (pressureSensor != null) {
				mSensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_UI);
			}
			Sensor magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (magneticSensor != null) {
				mSensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_UI);
			}
		}
		// Clears the refresh gate in case the pause fell inside the 1300 ms window.
		setDataDeny = false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
			float values[] = event.values;
			String s;
			String unitName;
			if (AppManager.getInstance().isMetric) {
				// Formats with three decimals, e.g. 1013.25 becomes "1013.250 mbar".
				s = String.format(Locale.US, "%.3f", values[0]);
				unitName = " mbar";
			} else {
				s = String.format(Locale.US, "%.3f", UnitConverter.millibarsToInchesOfMercury(values[0]));
				unitName = " in";
			}
			SpannableString ss = new SpannableString(s + unitName);
			ss.setSpan(new RelativeSizeSpan(0.764f), s.length(), s.length() + unitName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			txtBarPres.setText(ss);
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			// Field strength is the vector length of the three axes. For example, (30, 40, 0)
			// gives 50, shown as "50 μT".
			double magnitude = Math.sqrt(event.values[0] * event.values[0] +
					event.values[1] * event.values[1] + event.values[2] * event.values[2]);
			txtMagneticField.setText(getFirstBoldSpannableString(String.format(Locale.US, "%.0f", magnitude), "\u03BCT"));
			// Low accuracy on an event is passed on as well, so the calibration panel can appear
			// even without an accuracy-change callback.
			if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE || event.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
				onAccuracyChanged(event.sensor, event.accuracy);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			switch (accuracy) {
				case SensorManager.SENSOR_STATUS_UNRELIABLE:
				case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
					// If the panel closed at time t, a low report at t+10 s is ignored and one at
					// t+31 s shows it.
					if (System.currentTimeMillis() - calibrationDialogCloseTime > CALIBRATION_CHECK_DELAY) {
						layCalibration.setVisibility(View.VISIBLE);
					}
					break;
				case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
				case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
					// Hiding through closeCalibrationView also resets the close time. A low report
					// within 30 seconds after recovery therefore does not reopen the panel.
					closeCalibrationView();
					break;
			}
		}
	}

}
