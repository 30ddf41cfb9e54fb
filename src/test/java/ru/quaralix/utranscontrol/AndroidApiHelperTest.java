/*
 * Robolectric tests that check AndroidApiHelper against a launched MainActivity, using shadowed
 * system services, the intents the helper starts, and the same Android APIs queried directly.
 * Before each test, setUp builds a fresh activity and helper. Screen-launch checks read recorded
 * launches one at a time through started(), so each helper call that opens a screen is followed by
 * exactly one read, in the same order. The tests cover package info, the IMEI, battery level,
 * storage, the network interface, settings screens, install prompts, sound, and a status broadcast
 * forwarded to NativeSide.
 */
package ru.quaralix.utranscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;

import qtnative.NativeSide;

@RunWith(RobolectricTestRunner.class)
public class AndroidApiHelperTest {
    MainActivity activity;
    AndroidApiHelper helper;

    @Before
    public void setUp() {
        activity = MainActivityTest.launch();
        helper = new AndroidApiHelper(activity);
    }

    /**
     * Takes the next launch recorded by the activity's shadow; each call consumes one intent, so a
     * launch left unread would be returned to a later assertion.
     */
    Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void packageInfoOfInstalledAppAndOfArchive() {
        assertEquals("ru.quaralix.utranscontrol", helper.packageName());
        assertEquals("1.0", helper.versionName());
        assertEquals(1, helper.versionCode());
        assertTrue(new File(helper.packagePath()).exists());

        // The resources archive built under target serves as a package file whose manifest matches
        // the installed app.
        String archive = new File("target/resources.ap_").getAbsolutePath();
        assertEquals("ru.quaralix.utranscontrol", helper.filePackageName(archive));
        assertEquals("1.0", helper.fileVersionName(archive));
        assertEquals(1, helper.fileVersionCode(archive));
        // A path that does not exist yields empty strings and -1 rather than an exception.
        assertEquals("", helper.filePackageName("missing.apk"));
        assertEquals("", helper.fileVersionName("missing.apk"));
        assertEquals(-1, helper.fileVersionCode("missing.apk"));
    }

    @Test
    public void imeiOfSlot() {
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setImei(0, "356938035643809");
        assertEquals("356938035643809", helper.getIMEIForSlot(0));
        // Only slot 0 was given an IMEI, so another slot is expected to give an empty string.
        assertEquals("", helper.getIMEIForSlot(1));
    }

    @Test
    public void batteryLevelFromBatteryBroadcast() {
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // A level of 37 on a scale of 50 is 37 * 100 / 50 = 74 percent.
        assertEquals(74.0f, helper.getAccumLevel(), 0.001f);
        // A broadcast carrying only the scale, with no level extra, is still expected to give 50.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals(50.0f, helper.getAccumLevel(), 0.001f);
    }

    @Test
    public void storageDirsAndNetworkInterface() throws Exception {
        String expected = "";
        for (File dir : activity.getExternalFilesDirs(null)) {
            expected += ":::" + dir.getAbsolutePath();
        }
        // Ensures at least one directory was listed, so the comparison below cannot pass on two
        // empty strings.
        assertTrue(expected.startsWith(":::"));
        assertEquals(expected, helper.sdcardStorage());

        String first = "";
        // The first interface that is up, not loopback and not point-to-point; if none qualifies,
        // the helper is expected to return an empty string too.
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (intf.isUp() && !intf.isLoopback() && !intf.isPointToPoint()) {
                first = intf.getDisplayName();
                break;
            }
        }
        assertEquals(first, helper.currentNetworkInterfaceName());
    }

    @Test
    public void settingsScreensAndPackagePrompts() {
        // Parallel arrays: both date-time helpers open the date settings, and the flags must equal
        // NEW_TASK exactly, not merely include it.
        Runnable[] screens = {helper::showDateTimeSettings, helper::showDateTimeConfig, helper::showWifiConfig, helper::showGsmConfig};
        String[] actions = {Settings.ACTION_DATE_SETTINGS, Settings.ACTION_DATE_SETTINGS,
                Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS};
        for (int i = 0; i < screens.length; i++) {
            screens[i].run();
            Intent intent = started();
            assertEquals(actions[i], intent.getAction());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        }
        helper.showMobileDataConfig();
        // The mobile data screen is matched by explicit component class, since it carries no
        // settings action.
        assertEquals("com.android.settings.Settings$DataUsageSummaryActivity", started().getComponent().getClassName());

        assertTrue(helper.installPackage("/sdcard/update.apk"));
        Intent install = started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/update.apk")), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(helper.uninstallPackage("com.example.other"));
        Intent uninstall = started();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.example.other"), uninstall.getData());
    }

    @Test
    public void initSoundRaisesStreamsAndSoundPlaysAsset() throws Exception {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        AndroidApiHelper.initSound(activity);
        for (int stream : new int[] {AudioManager.STREAM_MUSIC, AudioManager.STREAM_RING, AudioManager.STREAM_ALARM,
                AudioManager.STREAM_SYSTEM, AudioManager.STREAM_NOTIFICATION}) {
            assertEquals(audio.getStreamMaxVolume(stream), audio.getStreamVolume(stream));
        }

        AssetFileDescriptor asset = activity.getAssets().openFd("beep.wav");
        // Making the descriptor's key depend only on the offset lets this source equal the one the
        // helper's player builds from the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        // Registers a duration of 100 and no preparation delay, so the shadow player accepts this
        // source.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer[] played = new ShadowMediaPlayer[1];
        // Captures the shadow of the player created inside sound(), which is otherwise unreachable
        // from the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = shadow);
        AndroidApiHelper.sound(activity, "beep.wav");
        assertEquals(source, played[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, played[0].getState());
    }

    @Test
    public void statusBroadcastReachesNativeSide() {
        activity.sendBroadcast(new Intent("status").setClass(activity, StatusReceiver.class).putExtra("code", 7));
        // Runs the main looper so that StatusReceiver has handled the broadcast before NativeSide
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent received = (Intent) NativeSide.statusIntent;
        assertEquals("status", received.getAction());
        assertEquals(7, received.getIntExtra("code", 0));
    }
}
