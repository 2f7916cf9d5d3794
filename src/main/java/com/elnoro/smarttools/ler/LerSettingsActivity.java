/*
 * Shows settings for north reference, units, a three-way cordType choice and the watermark, each
 * as a group of buttons whose highlight reflects the shared AppManager singleton. Each option
 * click writes one AppManager field and then calls reloadData, which recolors every button from
 * the current state. AppManager.save in onPause persists the values. Other buttons open the store
 * page, compose a support email or share a text, and onCreate broadcasts an ad request.
 */
package com.elnoro.smarttools.ler;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnoro.smarttools.NVApplication;
import com.elnoro.smarttools.R;
import com.elnoro.smarttools.utils.AppManager;

public class LerSettingsActivity extends AppCompatActivity
{
    /**
     * Background for the selected option; unselected ones get 0, a fully transparent color.
     */
    private int     bgSelectedColor = Color.parseColor("#303741");

    private TextView btnMagnetic;
    private TextView btnTrue;
    private TextView btnImperial;
    private TextView btnMetric;
    private TextView btnDegree1;
    private TextView btnDegree2;
    private TextView btnDegree3;
    private TextView btnOn;
    private TextView btnOff;

    /**
     * Must run before initListeners and reloadData, which use these fields.
     */
    private void    findViews()
    {
        btnMagnetic = findViewById(R.id.btnMagnetic);
        btnTrue = findViewById(R.id.btnTrue);
        btnImperial = findViewById(R.id.btnImperial);
        btnMetric = findViewById(R.id.btnMetric);
        btnDegree1 = findViewById(R.id.btnDegree1);
        btnDegree2 = findViewById(R.id.btnDegree2);
        btnDegree3 = findViewById(R.id.btnDegree3);
        btnOn = findViewById(R.id.btnOn);
        btnOff = findViewById(R.id.btnOff);
    }
    private void    initListeners()
    {
        findViewById(R.id.btnBack).setOnClickListener( v -> LerSettingsActivity.this.finish() );
        findViewById(R.id.btnRateApp).setOnClickListener(view -> {
            try {
                // Any failure to open the store page, such as no app handling the market scheme,
                // is only logged.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.elnoro.smarttools")));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });

        findViewById(R.id.btnSupport).setOnClickListener(view ->
        {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            // The message/rfc822 type limits the target to apps that handle email; if none can,
            // startActivity throws and a toast is shown instead.
            intent.setType("message/rfc822");
            try {
                startActivity(intent);
            }
            catch (Exception e)
            {
                Toast.makeText(NVApplication.getContext(), "There are no email clients installed.", Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.btnTellAFriend).setOnClickListener(view -> {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Hey! I found great app. I think you'll enjoy it!\n\nhttps://play.google.com/store/apps/details?id=com.elnoro.smarttools");
            // A chooser lets the user pick any app that accepts plain text.
            startActivity(Intent.createChooser(shareIntent, "Share LerCompass Pro"));
        });

        // Each option button sets one field, then reloadData repaints all buttons so only the
        // chosen option stays highlighted.
        btnMagnetic.setOnClickListener( v -> {
            AppManager.getInstance().isTrueNorth = false;
            reloadData();
        });
        btnTrue.setOnClickListener( v -> {
            AppManager.getInstance().isTrueNorth = true;
            reloadData();
        });
        btnImperial.setOnClickListener( v -> {
            AppManager.getInstance().isMetric = false;
            reloadData();
        });
        btnMetric.setOnClickListener( v -> {
            AppManager.getInstance().isMetric = true;
            reloadData();
        });
        btnDegree1.setOnClickListener( v -> {
            AppManager.getInstance().cordType = 0;
            reloadData();
        });
        btnDegree2.setOnClickListener( v -> {
            AppManager.getInstance().cordType = 1;
            reloadData();
        });
        btnDegree3.setOnClickListener( v -> {
            AppManager.getInstance().cordType = 2;
            reloadData();
        });
        btnOn.setOnClickListener( v -> {
            AppManager.getInstance().includeWatermark = true;
            reloadData();
        });
        btnOff.setOnClickListener( v -> {
            AppManager.getInstance().includeWatermark = false;
            reloadData();
        });
    }
    /**
     * Recolors from AppManager rather than from the tapped button, so the same call also shows the
     * saved state at startup.
     */
    private void    reloadData()
    {
        btnMagnetic.setBackgroundColor(AppManager.getInstance().isTrueNorth ? 0 : bgSelectedColor);
        btnTrue.setBackgroundColor(AppManager.getInstance().isTrueNorth ? bgSelectedColor : 0);
        btnImperial.setBackgroundColor(AppManager.getInstance().isMetric ? 0 : bgSelectedColor);
        btnMetric.setBackgroundColor(AppManager.getInstance().isMetric ? bgSelectedColor : 0);
        // A cordType outside 0 to 2 leaves all three degree buttons unhighlighted.
        btnDegree1.setBackgroundColor(AppManager.getInstance().cordType == 0 ? bgSelectedColor : 0);
        btnDegree2.setBackgroundColor(AppManager.getInstance().cordType == 1 ? bgSelectedColor : 0);
        btnDegree3.setBackgroundColor(AppManager.getInstance().cordType == 2 ? bgSelectedColor : 0);
        btnOn.setBackgroundColor(AppManager.getInstance().includeWatermark ? bgSelectedColor : 0);
        btnOff.setBackgroundColor(AppManager.getInstance().includeWatermark ? 0 : bgSelectedColor);
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ler_activity_settings);

        findViews();
        initListeners();
        reloadData();

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NVApplication.SHOW_AD));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Changes stay in memory while the screen is open and are written out when it pauses.
        AppManager.getInstance().save();
    }
}
