package tech.pritafen.eitri.android.internal;

import tech.pritafen.eitri.android.SuperApp;

import android.os.Looper;
import android.os.Messenger;
import android.util.Log;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import tech.pritafen.eitri.android.service.model.WebFlowBridgeMessage;

/**
 * The receiving end of one web flow channel. Messages arriving on its messenger are handled on the
 * main looper and, while the receiver is active, re-published to the eitri-app on the channel's
 * topic with the {@code "user-"} prefix.
 */
public final class WebFlowEventReceiver {

    @NonNull
    public final Messenger messenger;

    public final String sourceId;

    public final String channelId;

    public final WeakReference superAppRef;

    /**
     * Volatile so a change made on another thread is seen by deliver, which runs on the main
     * thread.
     */
    public volatile boolean active;

    public WebFlowEventReceiver(String sourceId,
                                @NonNull String channelId,
                                WeakReference superAppRef) {
        this.sourceId = sourceId;
        this.channelId = channelId;
        this.superAppRef = superAppRef;
        this.active = true;
        // Whatever thread sends to the messenger, deliver always runs on the main thread.
        Looper mainLooper = Looper.getMainLooper();
        WebFlowMessageHandler handler = new WebFlowMessageHandler(this, mainLooper);
        this.messenger = new Messenger(handler);
    }

    /**
     * Delivers one message to the eitri-app. When the receiver is no longer active, or the
     * eitri-app is gone, the message is logged and dropped.
     */
    public final void deliver(String payload) {
        SuperApp superApp;
        if (!this.active) {
            Log.d("WebFlowEventReceiver",
                    "message.discarded.inactive (" + this.channelId + "): the web flow already"
                            + " finished, so the eitri-app is no longer subscribed to this channel");
            return;
        }
        // Null once the controller has been collected; after that, every later message on this
        // channel is dropped.
        superApp = (SuperApp) superAppRef.get();
        if (superApp == null) {
            Log.w("WebFlowEventReceiver",
                    "message.discarded.superAppDisposed (" + this.channelId + "): the eitri-app is"
                            + " gone, so this message and every later one on this channel are lost");
            return;
        }
        // Topic is the channel id with the prefix, e.g. channel "abc" publishes on "user-abc".
        superApp.getEitriAppMessageProcessor().notifyAppListenerPool("user-" + this.channelId,
                new WebFlowBridgeMessage(this.sourceId, payload));
    }
}
