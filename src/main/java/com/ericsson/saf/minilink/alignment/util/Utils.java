/*
 * Static helpers that share no state. They map a Wi-Fi RSSI to a four-level bar count or icon, and
 * save a Bitmap as a timestamped JPEG in the public Pictures folder before registering it with the
 * media scanner. They also redraw a crosshair on a SurfaceHolder, and issue an HTTP GET whose
 * status and first characters are packed into a CameraResponse.
 */
package com.ericsson.saf.minilink.alignment.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;

import com.ericsson.saf.minilink.alignment.R;
import com.ericsson.saf.minilink.alignment.camera.CameraCommands;
import com.ericsson.saf.minilink.alignment.camera.CameraResponse;
import com.ericsson.saf.minilink.alignment.player.Crosshair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    /**
     * calculateSignalLevel scales the RSSI to 0..99, which is cut into four bands at strict
     * thresholds: 80 gives 4, exactly 75 gives 3, 26 gives 2, and 25 or below gives 1.
     */
    public static int signalStrength(int signal) {
        int signalLevel = WifiManager.calculateSignalLevel(signal, 100);
        return signalLevel > 75 ? 4 : signalLevel > 50 ? 3 : signalLevel > 25 ? 2 : 1;
    }

    /**
     * Uses the same bands as signalStrength but returns a drawable id; signalIconWhite repeats
     * this for the white icon set.
     */
    public static int signalIcon(int signal) {
        int signalLevel = WifiManager.calculateSignalLevel(signal, 100);
        return signalLevel > 75 ? R.drawable.wifi_4 : signalLevel > 50 ? R.drawable.wifi_3 : signalLevel > 25 ? R.drawable.wifi_2 : R.drawable.wifi_1;
    }

    public static int signalIconWhite(int signal) {
        int signalLevel = WifiManager.calculateSignalLevel(signal, 100);
        return signalLevel > 75 ? R.drawable.wifi_white_4 : signalLevel > 50 ? R.drawable.wifi_white_3 : signalLevel > 25 ? R.drawable.wifi_white_2 : R.drawable.wifi_white_1;
    }

    public static File saveBitmapOnExternalStorage(Context context, Bitmap bm) throws IOException {

        String picturesFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getCanonicalPath();
        File myDir = new File(picturesFolder + "/MINI-LINK Alignment");
        myDir.mkdirs();

        // The name has one-second resolution, so two saves in the same second target the same file
        // and the earlier one is deleted below.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fname = "Alignment-" + timeStamp + ".jpg";

        File file = new File(myDir, fname);
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream out = new FileOutputStream(file);
        try {
            // Compresses to JPEG at quality 90; the finally block closes the stream even if
            // compress or flush throws.
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } finally {
            out.close();
        }

        // Tell the media scanner about the new file so that it is
        // immediately available to the user.
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, new String[]{"image/jpeg"}, null);
        
        return file;
    }

    public static void tryDrawing(SurfaceHolder holder, float fraction) {

        // lockCanvas returns null while the surface is unavailable, and in that case nothing is
        // drawn.
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            // CLEAR wipes the previous frame to full transparency, so only the new crosshair
            // shows.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            Crosshair.drawCrosshair(canvas, fraction);
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * The status code is always stored, but content is filled only when the status equals
     * CameraCommands.SUCCESSFUL.
     */
    public static CameraResponse getUrl(String myurl) throws Exception {
        InputStream is = null;
        CameraResponse result = new CameraResponse();

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(2000); // 2 seconds
            int response = conn.getResponseCode();
            Log.d("HTTP_Util", "The content is: " + response);
            result.code = response;
            if (response == CameraCommands.SUCCESSFUL) {

                is = conn.getInputStream();

                String encoding = "ISO-8859-1";

                int bufferSize = 512;
                char[] buffer = new char[bufferSize];
                int currentBufferOffset = 0;
                InputStreamReader isReader = new InputStreamReader(is, encoding);

                int read;
                // Reads until 512 chars are buffered or the stream ends; for example, reads of 300
                // and then 212 fill the buffer and stop. A shorter body leaves the remaining chars
                // as zero.
                while (currentBufferOffset < bufferSize && -1 != (read = isReader.read(buffer,
                        currentBufferOffset, bufferSize - currentBufferOffset))) {
                    currentBufferOffset += read;
                }

                result.content = buffer;
            }

        } finally {
            if (is != null) {
                is.close();
            }
        }
        return result;

    }
}
