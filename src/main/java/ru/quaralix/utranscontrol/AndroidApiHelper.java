/*
 * Wraps one Android Context to answer questions about the device and about this app or an APK file
 * on disk, and to open system settings, install and uninstall screens. Most query methods catch
 * exceptions and return an empty string or -1 instead, so callers must treat those values as
 * "unknown". The settings, install and uninstall launchers, apart from showDateTimeSettings, let
 * startActivity exceptions reach the caller. The two static methods take their own Context: one
 * raises five audio streams to their maximum and the other plays a bundled asset.
 */
package ru.quaralix.utranscontrol;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class AndroidApiHelper {
    /**
     * Set only by the constructor and read by every instance method; the static methods ignore it.
     */
    private Context mContext = null;

    public AndroidApiHelper(Context context) {
        mContext = context;
    }

    /**
     * Reads a static build field, so it works without the stored Context.
     */
    public String getDsn() {
        return  android.os.Build.SERIAL;
    }

    public String packageName() {
        try {
            return mContext.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty string rather than null means callers never need a null check, but they cannot
        // tell failure from a real empty value.
        return new String();
    }

    public String versionName() {
        try {
            // Flags 0 ask only for the basic package fields, which is all that versionName needs.
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return new String();
    }

    public long versionCode() {
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // The int versionCode is widened to long; -1 is the failure marker, a value a real
            // package does not report.
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Returns the absolute path of this app's installed APK only when that file exists on disk;
     * otherwise it returns an empty string, after writing up to three diagnostic log lines.
     */
    public String packagePath() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            Log.w("TEST", packageInfo.packageName + "/" + mContext.getPackageName());
            ApplicationInfo ai = packageInfo.applicationInfo;
            Log.w("TEST", ai.publicSourceDir + "/" + ai.packageName);
            File source = new File(ai.publicSourceDir);
            if (source.exists()) {
                Log.w("TEST", source.getAbsolutePath() + "/" + ai.packageName);
                return source.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new String();
    }

    public String filePackageName(String path) {
        try {
            // Parses the APK at path without installing it; when the file cannot be parsed this
            // returns null, and the resulting NullPointerException is caught so the method returns
            // an empty string.
            PackageInfo packageInfo = mContext.getPackageManager().getPackageArchiveInfo(path, 0);
            return packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new String();
    }

    public String fileVersionName(String path) {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageArchiveInfo(path, 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new String();
    }

    public long fileVersionCode(String path) {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageArchiveInfo(path, 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * A null or empty IMEI, including the case where getImei throws, is normalised to an empty
     * string.
     */
    public String getIMEIForSlot(int slot) {
        String result = null;

        try {
            TelephonyManager tmService = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tmService != null) {
                try {
                    result = tmService.getImei(slot);
                } catch (Exception e) {}
            }

            if (result == null || result.length() == 0)
                result = "";
        } catch (Exception e) {}

        return result;
    }

    public void initApp(String name) {
        try {

        } catch (Exception e) {}
    }

    public void releaseApp() {
        try {

        } catch (Exception e) {}
    }

    /**
     * Opens the same screen as showDateTimeConfig, but swallows any launch failure. NEW_TASK is
     * required when the Context is not an Activity.
     */
    public void  showDateTimeSettings() {
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        try {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
        catch (Exception e) {}
    }

    public float getAccumLevel() {
        // With a null receiver, registerReceiver just returns the last sticky battery broadcast,
        // so nothing stays registered.
        Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        Log.w("ACCUM", "LEVEL: " + level + ", SCALE: " + scale);
        // Fall back to 50% when level or scale is unavailable
        if (level < 0 || scale <= 0) {
            return 50.0f;
        }
        // The charge is scaled to a percentage: level 45 with scale 100 gives 45.0, and level 3
        // with scale 4 gives 75.0.
        return (((float)level / scale) * 100.0f);
    }

    public void showDateTimeConfig() {
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void showWifiConfig() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void showGsmConfig() {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void showMobileDataConfig() {
        Intent showMobileDataIntent = new Intent(Settings.ACTION_SETTINGS);
        // The explicit component sends the intent straight to the Settings app's data usage screen
        // instead of the settings home page.
        showMobileDataIntent.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
        mContext.startActivity(showMobileDataIntent);
    }

    public String currentNetworkInterfaceName() {
        try {
            // The first interface in enumeration order that is up, not loopback and not
            // point-to-point wins; for example, with lo and then wlan0 up, lo is skipped and
            // "wlan0" is returned. If none qualify, the result is an empty string.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                if (intf.isUp() && !intf.isLoopback() && !intf.isPointToPoint()) {
                    return intf.getDisplayName();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return new String();
    }

    public String sdcardStorage() {
        try {
            // One entry per storage volume for app-specific files; for two mounted volumes at /a
            // and /b the result is ":::/a:::/b", so splitting on ":::" yields an empty first
            // token.
            File[] sdStorages = ContextCompat.getExternalFilesDirs(mContext, null);
            String result = "";
            for(int i = 0; i < sdStorages.length; ++i) {
                // Each path is prefixed with ":::", so the result starts with the separator. It is
                // empty when there are no directories.
                // An unmounted volume's entry is null and is skipped.
                if (sdStorages[i] != null) {
                    result += ":::" + sdStorages[i].getAbsolutePath();
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new String();
    }

    public boolean uninstallPackage(String binary) {
        Log.d("INSTALLER", "Uninstalling package " + binary);
        // The "package:" scheme names the app to remove; ACTION_DELETE opens the system
        // confirmation screen.
        Uri packageURI = Uri.parse("package:" + binary);
        Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
        mContext.startActivity(intent);

        // True only means the screen was launched, not that the package was removed.
        return true;
    }

    public boolean installPackage(String binary) {
        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
        // The file URI with the APK MIME type lets the system package installer claim the intent;
        // the returned true likewise only reports that it was launched.
        promptInstall.setDataAndType(Uri.fromFile(new File(binary)), "application/vnd.android.package-archive");
        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(promptInstall);

        return true;
    }

    static void initSound(final Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Each stream is set to its own maximum; FLAG_REMOVE_SOUND_AND_VIBRATE stops the
            // change from playing feedback sound or vibrating. Any failure skips the remaining
            // streams silently.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        } catch (Exception e) {}
    }

    /**
     * name is a path relative to the assets root; every failure is swallowed, so a missing asset
     * just plays nothing.
     */
    static void sound(final Context context, String name) {
        try {
            Uri sound = Uri.parse("file:///android_asset/" + name);
            Log.d("SOUND", name);
            Log.d("SOUND", sound.toString());
            Log.d("SOUND", sound.toString());
            // The asset URI built above is only logged; MediaPlayer cannot open it, so the asset is
            // played through its file descriptor and the player is released when it completes.
            AssetFileDescriptor asset = context.getAssets().openFd(name);
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            // The player has already taken the descriptor range in setDataSource, so closing the
            // asset here does not stop playback.
            asset.close();
            // Each call creates a new player, which frees itself when playback ends, so
            // overlapping calls play concurrently.
            mp.setOnCompletionListener(MediaPlayer::release);
            // prepare runs synchronously, so the calling thread blocks until the asset is ready to
            // start.
            mp.prepare();
            mp.start();
        } catch (Exception e) {}
    }
}
