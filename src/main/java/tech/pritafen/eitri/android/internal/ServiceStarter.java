/*
 * Starts a media playback service from an activity after confirming that the app's manifest
 * requests the needed foreground service permissions: from API 28 FOREGROUND_SERVICE, and from API
 * 34 also FOREGROUND_SERVICE_MEDIA_PLAYBACK. It then uses startForegroundService from API 26 and
 * startService below that.
 */
package tech.pritafen.eitri.android.internal;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import kotlin.collections.ArraysKt;

public abstract class ServiceStarter {

    public static void startMediaService(Activity activity, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Reads the requested permissions from the package info, so this checks
                // declarations in the manifest, not runtime grants.
                PackageInfo packageInfo = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
                String[] requested = packageInfo.requestedPermissions;
                if (requested == null || !ArraysKt.contains(requested, Manifest.permission.FOREGROUND_SERVICE)) {
                    // A missing declaration throws before any start attempt; this checked
                    // Exception, like a package lookup failure, leaves unchecked through
                    // sneakyThrow.
                    throw new Exception("MediaSessionService.testForPermissions: Missing FOREGROUND_SERVICE permission");
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !ArraysKt.contains(requested, Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK)) {
                    throw new Exception("MediaSessionService.testForPermissions: Missing FOREGROUND_SERVICE_MEDIA_PLAYBACK permission");
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(intent);
            } else {
                activity.startService(intent);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
