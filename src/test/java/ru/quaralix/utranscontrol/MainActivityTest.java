/*
 * Robolectric tests of MainActivity: the permission request and notification channel at start, a
 * toast shown from another thread, starting another app, bringing itself to front, and a restart
 * on one code. launch() is shared with the other test classes. It drives the activity through
 * create, start and resume, then empties the started-activity queue so tests see only what they
 * cause. The restart test stops the process exit with a SecurityManager so it can read the intent
 * started before it.
 */
package ru.quaralix.utranscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        // Drops the permission screen that onCreate started.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /**
     * The channel's presence is how the tests see that the start-up work ran.
     */
    static boolean hasChannel(MainActivity activity) {
        return activity.getSystemService(NotificationManager.class).getNotificationChannel("87607896ds") != null;
    }

    @Test
    public void startAsksForMissingPermissionsThenCreatesChannel() {
        MainActivity activity = launch();
        // Four permissions are asked for, and no channel exists until the result arrives.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.REQUEST_ID_MULTIPLE_PERMISSIONS, request.requestCode);
        assertEquals(4, request.requestedPermissions.length);
        assertEquals(false, hasChannel(activity));

        // new int[4] is four zeros, PERMISSION_GRANTED for each, after which the channel exists.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[4]);
        assertEquals(true, hasChannel(activity));
    }

    @Test
    public void startWithAllGrantedCreatesChannel() {
        Application app = RuntimeEnvironment.getApplication();
        // Marks every requested permission as granted before launch, so no request is made and the
        // channel is created at once.
        int[] flags = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissionsFlags;
        java.util.Arrays.fill(flags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        MainActivity activity = launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(true, hasChannel(activity));
    }

    @Test
    public void showToastFromAnotherThread() throws Exception {
        MainActivity activity = launch();
        // showToast is called off the main thread. After join, idling the main looper shows the
        // toast. true gives LENGTH_LONG.
        Thread thread = new Thread(() -> activity.showToast("hello", true));
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void startAppLaunchesInstalledPackage() {
        MainActivity activity = launch();
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Main");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // Registers a launcher activity for another package, so startApp can resolve its launch
        // intent.
        packages.addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(other, filter);

        // An empty package name starts nothing.
        activity.startApp("");
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.startApp("com.example.other");
        assertEquals(other, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void showMeBringsActivityToFront() {
        MainActivity activity = launch();
        // The flags must be exactly CLEAR_TOP and SINGLE_TOP.
        activity.showMe();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
    }

    // Not instrumented: Robolectric's hooks would ask it again for each permission they need.
    @DoNotInstrument
    static class ExitBlocker extends SecurityManager {
        /**
         * Allows every permission check, so setting and removing this manager is not refused.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void setRestartCodeRestartsOnlyOnItsCode() {
        MainActivity activity = launch();
        // Any other code starts nothing.
        activity.setRestartCode(5);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The restart ends the process: the exit is stopped here so the test can look at what came before.
        System.setSecurityManager(new ExitBlocker());
        try {
            // Only this code restarts: it starts MainActivity with NEW_TASK and CLEAR_TASK, then
            // exits with status 0.
            activity.setRestartCode(1916076031);
            fail("the process was not ended");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Removed so that later tests run without the blocker.
            System.setSecurityManager(null);
        }
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
    }
}
