/*
 * Runs on the looper it is given, which is the main looper when WebFlowEventReceiver creates it,
 * and turns each accepted message into one deliver call on that receiver.
 */
package tech.pritafen.eitri.android.internal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

public final class WebFlowMessageHandler extends Handler {

    public final WebFlowEventReceiver receiver;

    public WebFlowMessageHandler(@NonNull WebFlowEventReceiver receiver, @NonNull Looper looper) {
        super(looper);
        this.receiver = receiver;
    }

    @Override
    public void handleMessage(@NonNull Message message) {
        // Only what 1 is handled; other codes, and messages without a payload string, are dropped
        // without logging.
        if (message.what != 1) {
            return;
        }
        Bundle data = message.getData();
        String payload = data == null ? null : data.getString("payload");
        if (payload == null) {
            return;
        }
        receiver.deliver(payload);
    }
}
