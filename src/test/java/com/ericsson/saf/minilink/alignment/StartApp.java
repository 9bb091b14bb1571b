package com.ericsson.saf.minilink.alignment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubs.CameraStandIn;

/**
 * The app's start in its host: launches the launcher activity with the camera stand-in awake,
 * plays the device's part (Wi-Fi on, the camera's access point in a scan) and saves the screen
 * as target/start-screen.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (CameraStandIn camera = new CameraStandIn("camerapass", true, 1)) {
            Device.wifiOn();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage("com.ericsson.saf.minilink.alignment");
            Activity activity = Robolectric.buildActivity(Device.launcherActivity(launch), launch).setup().get();
            Device.scan(activity, Device.accessPoint("Camera-AP", -45), Device.accessPoint("Office", -70));
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved as " + png.getAbsolutePath());
        }
    }
}
