/*
 * Vibrates the device once for 1000 ms using the Android context registered for the loader's
 * instance id. Both the way the vibrator is looked up and the vibrate overload used depend on the
 * API level.
 */
package tech.pritafen.eitri.android.internal;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

public final class VibrationHelper {
   public static void vibrate(MachineLoader machineLoader) {
      MachineRegistryCompanion registry = MachineRegistry.Companion;
      Context androidContext = registry.getOrCreateContext(machineLoader.instanceId).getAndroidContext();
      Vibrator vibrator;
      // API 31 and newer reach the vibrator through VibratorManager. Older versions ask for the
      // vibrator service directly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
         Object service = androidContext.getSystemService("vibrator_manager");
         vibrator = ((VibratorManager)service).getDefaultVibrator();
      } else {
         Object service = androidContext.getSystemService("vibrator");
         vibrator = (Vibrator)service;
      }

      // API 33 and newer pass VibrationAttributes, API 26 to 32 pass AudioAttributes with a
      // VibrationEffect, and older versions use the plain duration overload.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         // An amplitude of -1 is VibrationEffect.DEFAULT_AMPLITUDE, which uses the device's
         // default strength.
         vibrator.vibrate(VibrationEffect.createOneShot(1000L, -1), VibrationAttributes.createForUsage(17));
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         vibrator.vibrate(VibrationEffect.createOneShot(1000L, -1), (new AudioAttributes.Builder()).setContentType(4).setUsage(4).build());
      } else {
         vibrator.vibrate(1000L);
      }

   }
}
