/*
 * Serves as a no-argument callback that injects JavaScript asking the page's EITRI API to navigate
 * back, or, without it, posts a close message through the Android bridge.
 */
package tech.pritafen.eitri.android.internal

internal class NavigationBackFunction (
    private val receiver: MessageProcessor
) : () -> Unit {
    override fun invoke() {
        // Script errors are caught and only logged to the console.
        receiver.injectJs("""
            try {
                if(window.EITRI){
                    window.EITRI.navigation.back()
                } else {
                    if (window.EitriAndroidBridge) {
                        window.EitriAndroidBridge.postMessage(JSON.stringify( { "methodName": "close", "promiseId": "", "args": {} }))
                    }
                }               
            } catch(e) {
                console.debug('Error EITRI.navigation.back()');
                console.debug(e.message);
            }
        """)
    }
}
