/*
 * Handles media session transport calls for MediaPlaybackService. onPlay and onPause follow the
 * same order: publish the new playback state on the service's session if one exists, refresh the
 * notification, and consume the skip flag. Otherwise they look up the eitri-app through the
 * context manager for the service's running machine and notify its listener pool. onCommand and
 * onMediaButtonEvent only log and keep the superclass behavior.
 */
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
        MediaSessionCompat mediaSession = service.getMediaSession();
        if (mediaSession != null) {
            // Play, pause and stop stay advertised in both states; the position is reported as
            // unknown and the speed as 1.0.
            PlaybackStateCompat build = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                    .build();
            mediaSession.setPlaybackState(build);
        }
        // The notification is refreshed even when the session is null or the event is then
        // skipped.
        this.service.refreshNotification();
        // skipEvent is a one-shot flag cleared here, so only the single next play or pause is kept
        // from the eitri-app, while the state and notification updates above still happen.
        if (service.getSkipEvent()) {
            service.setSkipEvent(false);
            return;
        }
        SuperApp superApp = EitriMachineContextManager.Companion.getInstance(service.getEitriRunningMachine()).getSuperApp();
        EitriAppMessageProcessor processor = superApp != null ? superApp.getEitriAppMessageProcessor() : null;
        // With no super app or no processor, the action is not forwarded and nothing is logged.
        if (processor != null) {
            AppListenerCommonKeys key = AppListenerCommonKeys.onMediaSessionPlay;
            // The enum constant's name serves as the listener key, and no payload is sent.
            processor.notifyAppListenerPool(key.name(), null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("MediaPlaybackService", "createMediaSessionCallback.onPause");
        MediaSessionCompat mediaSession = service.getMediaSession();
        if (mediaSession != null) {
            PlaybackStateCompat build = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP)
                    .setState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                    .build();
            mediaSession.setPlaybackState(build);
        }
        this.service.refreshNotification();
        if (service.getSkipEvent()) {
            service.setSkipEvent(false);
            return;
        }
        SuperApp superApp = EitriMachineContextManager.Companion.getInstance(service.getEitriRunningMachine()).getSuperApp();
        EitriAppMessageProcessor processor = superApp != null ? superApp.getEitriAppMessageProcessor() : null;
        if (processor != null) {
            // Same path as onPlay, but with the pause key.
            AppListenerCommonKeys key = AppListenerCommonKeys.onMediaSessionPause;
            processor.notifyAppListenerPool(key.name(), null);
        }
    }

    @Override
    public void onCommand(String command, Bundle args, ResultReceiver cb) {
        super.onCommand(command, args, cb);
        Log.d("MediaPlaybackService", "callback.onCommand");
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        Log.d("MediaPlaybackService", "callback.onMediaButtonEvent");
        // Only logs; the return value is whatever the superclass handling returns.
        return super.onMediaButtonEvent(mediaButtonEvent);
    }

}
