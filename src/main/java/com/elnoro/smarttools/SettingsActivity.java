/*
 * Shows the app's settings screen. Its buttons write the user's choices straight into fields of
 * the shared AppManager singleton, and reloadData then repaints which button in each group is
 * highlighted. The theme buttons also call applyTheme, which redraws the background image and
 * navigation bar. Choices stay in memory until onPause calls AppManager.save().
 */
package com.elnoro.smarttools;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnoro.smarttools.utils.AppManager;

public class SettingsActivity extends AppCompatActivity{

    private ImageView bgTheme;
    private TextView btnMagnetic, btnTrue, btnImperial, btnMetric, btnBlue, btnBlack, btnGreen, btnDegree1, btnDegree2, btnDegree3;
    /**
     * Highlight colour for the chosen option in each group; every unchosen option is drawn
     * transparent.
     */
    private int bgSelectedColor = Color.parseColor("#303741");

    /**
     * Must run after setContentView, because before that findViewById has no layout to search.
     * initListeners and reloadData both use these fields.
     */
    private void findViews(){
        bgTheme = findViewById(R.id.bgTheme);

        btnMagnetic = findViewById(R.id.btnMagnetic);
        btnTrue = findViewById(R.id.btnTrue);
        btnImperial = findViewById(R.id.btnImperial);
        btnMetric = findViewById(R.id.btnMetric);
        btnBlue = findViewById(R.id.btnBlue);
        btnBlack = findViewById(R.id.btnBlack);
        btnGreen = findViewById(R.id.btnGreen);
        btnDegree1 = findViewById(R.id.btnDegree1);
        btnDegree2 = findViewById(R.id.btnDegree2);
        btnDegree3 = findViewById(R.id.btnDegree3);
    }

    /**
     * Each option button sets one AppManager field and then calls reloadData, so the highlight
     * always follows the stored value rather than the last tap.
     */
    private void initListeners(){
        findViewById(R.id.btnBack).setOnClickListener(view -> {
            finish();
        });

        findViewById(R.id.btnRateApp).setOnClickListener(view -> {
            try {
                // If no installed app handles the market: URI, startActivity throws; the catch
                // turns that into a toast instead of a crash.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.elnoro.smarttools")));

            }catch (Exception ex){
                ex.printStackTrace();
                AppManager.getInstance().showAToast("Sorry something went wrong.");
            }

        });

        findViewById(R.id.btnSupport).setOnClickListener(view -> {
            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));

            email.setType("message/rfc822");
            // The catch covers the case where no activity can accept the send intent, for example
            // when no mail app is installed.
            try {
                startActivity(email);
            }catch (Exception ex){
                Toast.makeText(NVApplication.getContext(), "There are no email clients installed.", Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.btnTellAFriend).setOnClickListener(view -> {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hey! I found great app. I think you'll enjoy it!\n\n" +
                    "https://play.google.com/store/apps/details?id=com.elnoro.smarttools");
            // The chooser lets the user pick any app that accepts plain text.
            startActivity(Intent.createChooser(sharingIntent, "Share Compass Pro"));
        });

        btnMagnetic.setOnClickListener((view -> {
            AppManager.getInstance().isTrueNorth = false;
            reloadData();
        }));

        btnTrue.setOnClickListener((view -> {
            AppManager.getInstance().isTrueNorth = true;
            reloadData();
        }));

        btnImperial.setOnClickListener((view -> {
            AppManager.getInstance().isMetric = false;
            reloadData();
        }));

        btnMetric.setOnClickListener((view -> {
            AppManager.getInstance().isMetric = true;
            reloadData();
        }));

        btnBlue.setOnClickListener((view -> {
            // The theme numbers 0, 1 and 2 match the cases in the static applyTheme.
            AppManager.getInstance().themeType = 0;
            reloadData();
            applyTheme();
        }));

        btnBlack.setOnClickListener((view -> {
            AppManager.getInstance().themeType = 1;
            reloadData();
            applyTheme();
        }));

        btnGreen.setOnClickListener((view -> {
            AppManager.getInstance().themeType = 2;
            reloadData();
            applyTheme();
        }));

        btnDegree1.setOnClickListener((view -> {
            AppManager.getInstance().cordType = 0;
            reloadData();
        }));

        btnDegree2.setOnClickListener((view -> {
            AppManager.getInstance().cordType = 1;
            reloadData();
        }));

        btnDegree3.setOnClickListener((view -> {
            AppManager.getInstance().cordType = 2;
            reloadData();
        }));
    }

    /**
     * Works out every highlight from the current AppManager state, so it is also correct on first
     * display. The boolean pairs always highlight exactly one button. For the int groups, cordType
     * 1 highlights only btnDegree2, and a value outside 0 to 2 leaves all three transparent.
     */
    private void reloadData(){
        btnMagnetic.setBackgroundColor(AppManager.getInstance().isTrueNorth ? Color.TRANSPARENT : bgSelectedColor);
        btnTrue.setBackgroundColor(AppManager.getInstance().isTrueNorth ? bgSelectedColor : Color.TRANSPARENT);

        btnImperial.setBackgroundColor(AppManager.getInstance().isMetric ? Color.TRANSPARENT : bgSelectedColor);
        btnMetric.setBackgroundColor(AppManager.getInstance().isMetric ? bgSelectedColor : Color.TRANSPARENT);

        btnBlue.setBackgroundColor(AppManager.getInstance().themeType == 0 ? bgSelectedColor : Color.TRANSPARENT);
        btnBlack.setBackgroundColor(AppManager.getInstance().themeType == 1 ? bgSelectedColor : Color.TRANSPARENT);
        btnGreen.setBackgroundColor(AppManager.getInstance().themeType == 2 ? bgSelectedColor : Color.TRANSPARENT);

        btnDegree1.setBackgroundColor(AppManager.getInstance().cordType == 0 ? bgSelectedColor : Color.TRANSPARENT);
        btnDegree2.setBackgroundColor(AppManager.getInstance().cordType == 1 ? bgSelectedColor : Color.TRANSPARENT);
        btnDegree3.setBackgroundColor(AppManager.getInstance().cordType == 2 ? bgSelectedColor : Color.TRANSPARENT);
    }

    /**
     * Applies the theme to this screen's own window and background view.
     */
    public void applyTheme(){
        applyTheme(getWindow(), bgTheme);
    }

    /**
     * Applies the theme to a screen's background image and navigation bar; the compass tool's
     * MainActivity uses it too.
     */
    static void applyTheme(Window window, ImageView bgTheme){
        // A themeType outside 0 to 2 matches no case, so the background and navigation bar are
        // left as they were.
        switch (AppManager.getInstance().themeType) {
            case 0:
                bgTheme.setImageResource(R.drawable.bg_main);

                // setNavigationBarColor exists only from API 21, so older devices keep their
                // default bar colour.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setNavigationBarColor(Color.parseColor("#000518"));
                }
                break;

            case 1:
                // Clearing the image lets the solid background colour show through.
                bgTheme.setImageBitmap(null);
                bgTheme.setBackgroundColor(Color.BLACK);

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setNavigationBarColor(Color.BLACK);
                }
                break;

            case 2:
                // Same as the black theme, but with a green colour for both the background and the
                // navigation bar.
                bgTheme.setImageBitmap(null);
                bgTheme.setBackgroundColor(Color.parseColor("#1a422c"));

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setNavigationBarColor(Color.parseColor("#1a422c"));
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_settings);
        // The order matters: views are found first, then listeners are attached to them, and only
        // then is the stored state drawn onto them.
        findViews();
        initListeners();
        reloadData();
        applyTheme();

        // Notifies in-process receivers registered for the NVApplication.SHOW_AD action each time
        // this screen is created.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }

    @Override
    protected void onPause(){
        super.onPause();

        // This saves the changes made by the option buttons, which until now exist only in the
        // AppManager fields, whenever the screen leaves the foreground.
        AppManager.getInstance().save();
    }
}
