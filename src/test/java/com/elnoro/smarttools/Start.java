package com.elnoro.smarttools;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnoro.smarttools.stubserver.WeatherServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.time.Duration;

/**
 * The start command (not part of the test suite): starts the launcher entry named by -Dtool (by
 * its class name or the end of it), runs it for a few seconds, prints the texts on its screen and
 * saves a screenshot to target/screenshots/TOOL.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String tool = System.getProperty("tool", "FLMainActivity");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = null;
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            System.out.println("launcher entry: " + info.activityInfo.name);
            if (info.activityInfo.name.endsWith(tool))
                name = info.activityInfo.name;
        }
        assertNotNull("no launcher entry named " + tool, name);

        // The weather tools and the GPS test ask the weather server stand-in (unless one runs already); weatherlib
        // reaches it as its HTTP proxy.
        HttpServer weatherServer = null;
        if (name.equals(MainActivity.class.getName()) || name.endsWith("WeatherMainActivity") || name.endsWith("GpsTestMainActivity") || name.endsWith("SMMainActivity") || name.endsWith("LerMainActivity")) {
            try {
                weatherServer = WeatherServer.start(WeatherServer.PORT);
            } catch (BindException alreadyRunning) {
                System.out.println("weather server stand-in already running");
            }
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(WeatherServer.PORT));
        }

        // The user allows what the app asks for, and -Dfix=lat,lng[,alt] is where the device's GPS
        // puts it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RuntimeEnvironment.getApplication()
                .getPackageManager().getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                        PackageManager.GET_PERMISSIONS).requestedPermissions);
        // A phone makes the manifest's content providers as the app starts (Picasso's hands Picasso
        // its context); Robolectric makes each one when it is first asked for.
        for (ProviderInfo provider : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS).providers)
            RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(provider.authority).close();
        String fix = System.getProperty("fix");
        Location location = null;
        if (fix != null) {
            String[] parts = fix.split(",");
            location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(parts[0]));
            location.setLongitude(Double.parseDouble(parts[1]));
            location.setAltitude(parts.length > 2 ? Double.parseDouble(parts[2]) : 0);
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                    .simulateLocation(location);
        }
        // The device has one camera, as a phone has.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name)).setup();
        for (int i = 0; i < 30; i++) {
            // The GPS goes on reporting the fix each second, as a phone's does.
            if (location != null && i % 10 == 0)
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View root = controller.get().getWindow().getDecorView();
        System.out.println("started " + name + "; texts on screen:");
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name.substring(name.lastIndexOf('.') + 1) + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
        controller.pause().stop().destroy();
        if (weatherServer != null)
            weatherServer.stop(0);
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
