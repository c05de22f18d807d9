package tech.pritafen.eitri.android.internal;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import tech.pritafen.eitri.android.EitriMachineContextManager;
import tech.pritafen.eitri.android.SuperApp;
import tech.pritafen.eitri.android.service.EitriAppMessageProcessor;
import tech.pritafen.eitri.android.service.MediaPlaybackService;
import tech.pritafen.eitri.android.service.model.appListeners.AppListenerCommonKeys;

/**
 * Media session callback: play and pause update the playback state and the notification, then
 * forward the action to the eitri-app unless the service asked to skip the next event
 * (skipEvent).
 */
public final class MediaSessionCallback extends MediaSessionCompat.Callback {

    public final MediaPlaybackService service;

    public MediaSessionCallback(MediaPlaybackService service) {
        super();
        this.service = service;
    }

    @Override
    public void onPlay() {
        super.onPlay();
        Log.d("MediaPlaybackService", "createMediaSessionCallback.onPlay");
        MediaPlaybackService service = this.service;
        MediaSessionCompat mediaSession = service.getMediaSession();
        if (mediaSession != null) {
            // Actions 7 = STOP | PAUSE | PLAY; state 3 is PLAYING, position -1 means unknown, and
            // speed is 1.0.
            PlaybackStateCompat build = new PlaybackStateCompat.Builder()
                    .setActions(7L)
                    .setState(3, -1L, 1.0f)
                    .build();
            mediaSession.setPlaybackState(build);
        }
        this.service.refreshNotification();
        MediaPlaybackService service2 = this.service;
        // skipEvent is one-shot: it suppresses only the next play or pause, and that event still
        // updates the state and the notification.
        if (service2.getSkipEvent()) {
            service2.setSkipEvent(false);
            return;
        }
        // May create the context for this instance id; with no controller, the action is not
        // forwarded.
        SuperApp superApp = EitriMachineContextManager.Companion.getInstance(service2.getEitriRunningMachine()).getSuperApp();
        EitriAppMessageProcessor processor = superApp != null ? superApp.getEitriAppMessageProcessor() : null;
        if (processor != null) {
            AppListenerCommonKeys key = AppListenerCommonKeys.onMediaSessionPlay;
            // The listener key is the enum name, "onMediaSessionPlay".
            processor.notifyAppListenerPool(key.name(), null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MediaPlaybackService", "createMediaSessionCallback.onPause");
        MediaPlaybackService service = this.service;
        MediaSessionCompat mediaSession = service.getMediaSession();
        if (mediaSession != null) {
            // Same actions as onPlay; state 2 is PAUSED.
            PlaybackStateCompat build = new PlaybackStateCompat.Builder()
                    .setActions(7L)
                    .setState(2, -1L, 1.0f)
                    .build();
            mediaSession.setPlaybackState(build);
        }
        this.service.refreshNotification();
        MediaPlaybackService service2 = this.service;
        if (service2.getSkipEvent()) {
            service2.setSkipEvent(false);
            return;
        }
        SuperApp superApp = EitriMachineContextManager.Companion.getInstance(service2.getEitriRunningMachine()).getSuperApp();
        EitriAppMessageProcessor processor = superApp != null ? superApp.getEitriAppMessageProcessor() : null;
        if (processor != null) {
            AppListenerCommonKeys key = AppListenerCommonKeys.onMediaSessionPause;
            // The listener key is "onMediaSessionPause".
            processor.notifyAppListenerPool(key.name(), null);
        }
    }

    @Override
    public void onCommand(String command, Bundle args, ResultReceiver cb) {
        // Commands are only logged and have no other effect.
        super.onCommand(command, args, cb);
        Log.d("MediaPlaybackService", "callback.onCommand");
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        Log.d("MediaPlaybackService", "callback.onMediaButtonEvent");
        return super.onMediaButtonEvent(mediaButtonEvent);
    }

}
