/*
 * Reports the OS name, release, model, brand and SDK level of the running device.
 */
package tech.pritafen.eitri.android.internal;

import android.os.Build;

import java.util.Locale;

import tech.pritafen.eitri.android.service.model.AndroidInfos;
import tech.pritafen.eitri.android.service.model.DeviceInfos;

/**
 * Builds a [DeviceInfos] from `android.os.Build` plus a small
 * [AndroidInfos] sub-record.
 */
public final class DeviceInfoProvider {

    /**
     * Model and brand are lowercased with Locale.ROOT, so the result doesn't change with the
     * device's language.
     */
    public static DeviceInfos getDeviceInfos() {
         return new DeviceInfos("android",
                 Build.VERSION.RELEASE,
                 Build.MODEL.toLowerCase(Locale.ROOT),
                 Build.BRAND.toLowerCase(Locale.ROOT),
                 new AndroidInfos(Build.VERSION.SDK_INT));
    }
}
