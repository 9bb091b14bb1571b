/*
 * Checks that both screens start under Robolectric: the launcher intent resolves to WifiActivity,
 * which opens on its scanning view with an action bar, and PlayerActivity, started with a stream
 * URL, opens on its loading view.
 */
package com.ericsson.saf.minilink.alignment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.ericsson.saf.minilink.alignment.activites.PlayerActivity;
import com.ericsson.saf.minilink.alignment.activites.WifiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void launcherOpensWifiScreenWithItsResources() throws Exception {
        // Limiting the launcher intent to the app's package keeps the lookup to this app's own
        // launcher entry.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.ericsson.saf.minilink.alignment");
        assertEquals(WifiActivity.class, Device.launcherActivity(launch));
        WifiActivity activity = Robolectric.buildActivity(WifiActivity.class, launch).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanning).getVisibility());
        assertNotNull(activity.getSupportActionBar());
    }

    @Test
    public void playerScreenOpensWithTheStreamIntent() {
        // The class is named explicitly, and the ACTION_VIEW data carries the same URL that the
        // Wi-Fi screen's connect button sends in WifiActivityTest.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://10.5.5.9:8080/live/amba.m3u8"))
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), PlayerActivity.class);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingView).getVisibility());
    }
}
