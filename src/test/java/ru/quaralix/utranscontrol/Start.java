package ru.quaralix.utranscontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;

/**
 * The program's start, not a test: launches MainActivity under Robolectric as Android launches an
 * app and prints what onCreate did. Run it with mvn test -Dtest=Start (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("onCreate asked for " + Arrays.toString(request.requestedPermissions)
                    + " with request code " + request.requestCode);
        }
        if (activity.getSystemService(NotificationManager.class).getNotificationChannel("87607896ds") != null) {
            System.out.println("onCreate created notification channel 87607896ds");
        }
    }
}
