package ru.quaralix.utranscontrol;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * Qt host activity. The static instance points to the most recently constructed activity and is
 * used by showToast and setRestartCode.
 */
public class MainActivity extends QtActivity {

    private static MainActivity smInstance = null;

    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    public MainActivity() {
        super();

        smInstance = this;
    }

    public void setRestartCode(int code) {
        Log.d("UTRANSCONTROL", " ___ " + code );

        // On this code, the app starts a fresh task of itself and then ends the current process.
        if (code == 1916076031) {
            Intent qtintent = new Intent(smInstance.getApplicationContext(), MainActivity.class);
            qtintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getApplicationContext().startActivity(qtintent);
            System.exit(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("UTRANSCONTROL", "onCreate");

        checkAndRequestPermissions();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("UTRANSCONTROL", "onResume");
    }

    /**
     * Lists permissions the package requests but has not been granted. An empty list is returned
     * when the lookup fails.
     */
    List<String> getNotGrantedPermissions(String packageName) {
        List<String> result = new ArrayList<String>();
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pack = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            for (int i=0; i < pack.requestedPermissions.length; ++i) {
                if ((pack.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) == 0) {
                    result.add(pack.requestedPermissions[i]);
                    Log.d("CB.NOT_GRANTED", pack.requestedPermissions[i]);
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    public void showToast(final String txt, final boolean isLong) {
        // Toasts must be shown on the UI thread, so any calling thread may use this.
        smInstance.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(smInstance, txt, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void startApp(String name) {
        if (name != null && !name.isEmpty()) {
            try {
                // A package with no launch intent gives null, and the failed start is ignored.
                Intent intent = getPackageManager().getLaunchIntentForPackage(name);
                startActivity(intent);
            } catch (Exception ex) {
            }
        }
    }

    public void showMe() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Requests missing permissions. The notification channel is created here only when all are
     * already granted, otherwise in the result callback.
     */
    private  boolean checkAndRequestPermissions() {
        List<String> permissionsNeeded = getNotGrantedPermissions(getPackageName());
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        else {
            // Notification channels exist only from API 26. Creating one again with the same id is
            // harmless.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        "87607896ds",
                        "Service Channel ",
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                channel.setDescription("Service Channel ");
                NotificationManager notificationManager =
                        getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }

            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("UTRANSCONTROL", "Permission callback called-------");
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "87607896ds",
                    "Service Channel ",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Service Channel ");
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

    }

}
