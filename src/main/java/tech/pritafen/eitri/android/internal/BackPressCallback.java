/*
 * Intercepts system back presses for the running machine. It logs the machine's instance id and
 * injects a script into the loaded page, which either navigates back or posts a close message to
 * the Android bridge.
 */
package tech.pritafen.eitri.android.internal;

import androidx.activity.OnBackPressedCallback;

public final class BackPressCallback extends OnBackPressedCallback {
   public final ActivityHost machineSource;

   public BackPressCallback(ActivityHost machineSource) {
      // Passing true makes the callback enabled from the start, so it consumes back presses as
      // soon as it is added to a dispatcher.
      super(true);
      this.machineSource = machineSource;
   }

   // Asks the running app to navigate back, or to close through the bridge when no navigation API exists
   public final void handleOnBackPressed() {
      MachineContext machine = this.machineSource.getCurrentMachine();
      // When there is no current machine, no loader or no service, the press is consumed and
      // nothing else happens.
      if (machine != null) {
         String message = "EitriBasePlayer.handleOnBackPressed eitriMachine(" + machine.instanceId + ')';
         System.out.println(message);
         MachineLoader superApp = machine.superApp;
         if (superApp != null) {
            MessageProcessor service = superApp.service;
            if (service != null)
               {
                 // The script catches its own errors and logs them with console.debug, so a
                 // failing back navigation does not throw inside the page. The close message sends
                 // an empty promiseId and empty args.
                 service.injectJs("\n            try {\n                if(window.EITRI){\n                    window.EITRI.navigation.back()\n                } else {\n                    if (window.EitriAndroidBridge) {\n                        window.EitriAndroidBridge.postMessage(JSON.stringify( { \"methodName\": \"close\", \"promiseId\": \"\", \"args\": {} }))\n                    }\n                }               \n            } catch(e) {\n                console.debug('Error EITRI.navigation.back()');\n                console.debug(e.message);\n            }\n        ");
               }

         }
      }
   }
}
