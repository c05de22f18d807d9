/*
 * Extension that hands a bridge message and its WebView unchanged to the processor's
 * handleMessage.
 */
package tech.pritafen.eitri.android.internal

import android.webkit.WebView
import tech.pritafen.eitri.android.service.model.BridgeMessageInput

suspend fun MessageProcessor.handleBridgeMessage(message: BridgeMessageInput, webView: WebView) {
    handleMessage(message, webView)
}
