/*
 * Runs a foreground media service that shows one MediaSessionCompat as a play/pause notification,
 * driven by intents whose action string selects START, PLAY, PAUSE or STOP. From the app side,
 * initialize sends START with track, artist and machine id, which rebuilds the session and posts
 * the notification. play, pause and stop reach the service only while the shared running flag is
 * true. PLAY and PAUSE drive the session's own transport controls, and refreshNotification
 * rebuilds the notification from the current playback state. STOP or destruction releases the
 * session, clears running and removes the notification, so START must come first for the other
 * commands to have any effect.
 */
package tech.pritafen.eitri.android.service

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import tech.pritafen.eitri.android.internal.MediaSessionCallback
import tech.pritafen.eitri.android.internal.ServiceStarter
import tech.pritafen.eitri.android.service.model.MediaSessionStartInput

class MediaPlaybackService : Service() {

    companion object {
        /**
         * Shared by the companion and every service instance. onStartCommand sets it after each
         * command to whether a session exists, and onDestroy clears it, so sendToRunningService
         * drops commands once the session is gone.
         */
        var running: Boolean = false

        /**
         * onStartCommand matches this same string literally, so the two must change together.
         */
        private const val ACTION_START = "tech.pritafen.eitri.android.action.START"

        /** Starts the foreground service with the track and artist that the given machine plays. */
        fun initialize(context: Context, eitriMachineInstanceId: String, track: String, artist: String) {
            // All three extras are required: if any one is missing, onStartCommand returns without
            // building a session.
            val intent = Intent(context, MediaPlaybackService::class.java)
                .setAction(ACTION_START)
                .putExtra("extra_track", track)
                .putExtra("extra_artist", artist)
                .putExtra("extra_machine_instance_id", eitriMachineInstanceId)
            // context is cast to Activity, so passing any other Context throws ClassCastException
            // before the start reaches ServiceStarter.
            ServiceStarter.startMediaService(context as Activity, intent)
        }

        /**
         * play, pause and stop all go through sendToRunningService, so each one carries the skip
         * flag set to true.
         */
        fun play(context: Context) = sendToRunningService(context, "tech.pritafen.eitri.android.action.PLAY")

        fun pause(context: Context) = sendToRunningService(context, "tech.pritafen.eitri.android.action.PAUSE")

        fun stop(context: Context) = sendToRunningService(context, "tech.pritafen.eitri.android.action.STOP")

        /**
         * A command from the page itself is not echoed back to it as an event. Without a running
         * service there is nothing to control.
         */
        private fun sendToRunningService(context: Context, action: String) {
            // Before the first successful START, or after STOP or onDestroy, the command is
            // silently dropped.
            if (!running) return
            // startService delivers the intent to onStartCommand of the instance that is already
            // running.
            context.startService(
                Intent(context, MediaPlaybackService::class.java)
                    .setAction(action)
                    .putExtra("extra_skip_event_for_eitri_apps", true)
            )
        }
    }

    /**
     * Non-null only between a successful START and the next STOP or onDestroy; while it is null,
     * PLAY and PAUSE do nothing.
     */
    var mediaSession: MediaSessionCompat? = null

    /**
     * Holds the skip flag of the latest PLAY or PAUSE. It is true when the command was sent
     * through sendToRunningService and false when it comes from the notification's own intent,
     * which carries no such extra.
     */
    var skipEvent: Boolean = false

    /**
     * Track and artist of the latest START, which buildNotification uses for the title and text;
     * STOP does not clear it.
     */
    var extraStartMediaSession: MediaSessionStartInput? = null

    /**
     * Machine instance id from the latest START; it stays empty until one arrives.
     */
    var eitriRunningMachine: String = ""

    override fun onCreate() {
        super.onCreate()
        Log.d("EitriMediaSession", "MediaPlaybackService.onCreate")

        // Criar o canal de notificação se necessário para exibir a média player
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This channel id must match the one passed to NotificationCompat.Builder in
            // buildNotification; creating a channel with an id that already exists does not add a
            // second channel.
            val channel = NotificationChannel(
                "INTERNAL_MEDIA_CHANNEL",
                "Media Playback",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Media playback controls"
            }
            // Registra o canal de notificação
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }

        // MediaButtonReceiver registered dynamically only below API 33
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // On M and later, FLAG_IMMUTABLE is added to the PendingIntent, since that API level
            // introduced the flag.
            val mediaButtonReceiver =
                ComponentName(this, MediaButtonReceiver::class.java)
            mediaSession?.setMediaButtonReceiver(
                PendingIntent.getBroadcast(
                    this,
                    0,
                    Intent(Intent.ACTION_MEDIA_BUTTON).apply { component = mediaButtonReceiver },
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    else
                        PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        }
    }

    /**
     * The service is only started, never bound, so binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("EitriMediaSession", "onStartCommand action(${intent?.action})")

        // Defaults to false for intents without the extra, such as the notification's PLAY and
        // PAUSE intents below API 33.
        val skipEventForEitriApps =
            intent?.getBooleanExtra("extra_skip_event_for_eitri_apps", false) ?: false

        // When the action is STOP, release and stop after releasing
        when (intent?.action) {
            "tech.pritafen.eitri.android.action.START" -> {
                // A missing extra returns before the old session is touched and before running is
                // recomputed at the end, so the previous state stays exactly as it was.
                val track = intent.getStringExtra("extra_track") ?: return START_NOT_STICKY
                val artist = intent.getStringExtra("extra_artist") ?: return START_NOT_STICKY
                val machineInstanceId =
                    intent.getStringExtra("extra_machine_instance_id") ?: return START_NOT_STICKY

                machineInstanceId.let {
                    eitriRunningMachine = it
                }
                // Stored before the session is built, so the first buildNotification already shows
                // the new title and artist.
                extraStartMediaSession = MediaSessionStartInput(
                    track = track,
                    artist = artist
                )

                // LIMPA ANTES de recriar (evita sessão/notification pendurada)
                if (mediaSession != null) {
                    mediaSession?.apply {
                        isActive = false
                        release()
                    }
                    mediaSession = null
                    // Cleared here, then set back to true at the end of onStartCommand once the
                    // new session exists.
                    running = false
                    // Passing true removes the old notification before startForeground posts the
                    // new one.
                    stopForeground(true)
                }

                // Initialize the MediaSessionCompat
                mediaSession = MediaSessionCompat(this, "InternalMediaSession").apply {
                    // The session's callback gets this service; the transport-control calls made
                    // in PLAY and PAUSE below are delivered to this callback.
                    setCallback(MediaSessionCallback(this@MediaPlaybackService))
                    setPlaybackState(
                        PlaybackStateCompat.Builder()
                            // IMPORTANTE: MediaStyle só cria actions do jeito “antigo”
                            // se souber quais tipos existem -> ACTION_STOP | ACTION_PAUSE | ACTION_PLAY
                            .setActions(
                                PlaybackStateCompat.ACTION_STOP
                                        or PlaybackStateCompat.ACTION_PAUSE
                                        or PlaybackStateCompat.ACTION_PLAY
                            )
                            // Estado inicial: PAUSED
                            .setState(
                                PlaybackStateCompat.STATE_PAUSED,
                                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                                1.0f
                            )
                            .build()
                    )
                    // IMPORTANTE: estas flags são legadas, mas ainda ajudam em alguns cenários
                    setFlags(
                        MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                    )
                    // The session stays active until STOP or onDestroy deactivates and releases
                    // it.
                    isActive = true
                    setMetadata(
                        MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track)
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                            .build()
                    )
                }

                // Initialize foreground notification immediately (CTA de play/pause)
                startForeground(998262223, buildNotification())
            }

            "tech.pritafen.eitri.android.action.PLAY" -> {
                // Stored before play is called, so the field already holds this command's value
                // when the session callback runs.
                this.skipEvent = skipEventForEitriApps
                // The call goes through the session's controller to its callback. With no session
                // (no START yet, or after STOP), the chain is null and nothing happens.
                mediaSession?.controller?.transportControls?.play()
            }

            "tech.pritafen.eitri.android.action.PAUSE" -> {
                this.skipEvent = skipEventForEitriApps
                mediaSession?.controller?.transportControls?.pause()
            }

            "tech.pritafen.eitri.android.action.STOP" -> {
                mediaSession?.apply {
                    isActive = false
                    release()
                }
                mediaSession = null

                // Liberar o estado de reprodução atual
                running = false

                // "Limpar" o estado foreground e parar o serviço
                stopForeground(true)
                // stopSelf leads to onDestroy, which finds mediaSession already null and only
                // repeats the running and foreground cleanup.
                stopSelf()
            }
        }

        // Only a live session counts as running: STOP dropped it, and PLAY or PAUSE never build one.
        running = mediaSession != null
        // With START_NOT_STICKY, the system does not restart the service after its process is
        // killed, so a new START is needed.
        return START_NOT_STICKY
    }

    /**
     * Handles destruction without a STOP, so the companion flag cannot stay true after the
     * instance is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        mediaSession?.apply {
            isActive = false
            release()
        }

        mediaSession = null

        running = false

        // "Limpar" o estado foreground
        stopForeground(true)
    }

    /**
     * Builds the notification entirely from current state: the session's playback state picks the
     * play or pause action, and extraStartMediaSession supplies the title and text. START and
     * refreshNotification both post the result under the same notification id.
     */
    fun buildNotification(): Notification {
        // A null session or playback state is not equal to STATE_PLAYING, so it counts as paused.
        // Right after START the state is STATE_PAUSED, which gives the play icon and a PLAY
        // action.
        val isPlaying = mediaSession
            ?.controller
            ?.playbackState
            ?.state == PlaybackStateCompat.STATE_PLAYING

        // Ícone que representa a ação (quando tocando => mostra PAUSAR; quando pausado => mostra PLAY)
        // OBS: Usa só recursos do android.* pra evitar problemas de resource no SDK.
        val actionIcon =
            if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        val notificationIcon =
            if (isPlaying) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause

        val builder = NotificationCompat
            .Builder(this, "INTERNAL_MEDIA_CHANNEL")
            .setContentTitle(extraStartMediaSession?.track)
            .setContentText(extraStartMediaSession?.artist)
            .setSmallIcon(notificationIcon)
            // Default priority (no heads-up pop-ups)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            // Shows the notification on the lock screen
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        // From API 33, the action is a media-button PendingIntent for ACTION_PAUSE or ACTION_PLAY,
        // built by MediaButtonReceiver. Below API 33, it is a PendingIntent that sends PLAY or
        // PAUSE straight back to this service's onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            builder.addAction(
                NotificationCompat.Action(
                    actionIcon,
                    "Play/Pause",
                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                        /* context = */this,
                        /* action = */
                        if (isPlaying) {
                            PlaybackStateCompat.ACTION_PAUSE
                        } else {
                            PlaybackStateCompat.ACTION_PLAY
                        }
                    )
                )
            )
        } else {
            // Example: while playing this is PAUSE with request code 101; while paused, it is PLAY
            // with request code 100.
            val pendingActionCommand =
                if (isPlaying) "tech.pritafen.eitri.android.action.PAUSE"
                else "tech.pritafen.eitri.android.action.PLAY"

            val playPauseIntent = Intent(
                this,
                MediaPlaybackService::class.java
            )
                .setAction(pendingActionCommand)

            // Separate request codes keep the PLAY and PAUSE PendingIntents apart. The else branch
            // never matches, because pendingActionCommand is always one of those two strings.
            val requestCode = when (pendingActionCommand) {
                "tech.pritafen.eitri.android.action.PLAY" -> 100
                "tech.pritafen.eitri.android.action.PAUSE" -> 101
                else -> 0
            }

            // FLAG_UPDATE_CURRENT reuses a matching PendingIntent that already exists and
            // refreshes its extras.
            val playPausePendingIntent = PendingIntent
                .getService(
                    this,
                    requestCode,
                    playPauseIntent,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    else
                        PendingIntent.FLAG_UPDATE_CURRENT
                )

            builder.addAction(
                NotificationCompat.Action(
                    actionIcon,
                    "Play/Pause",
                    playPausePendingIntent
                )
            )
        }

        // The session token ties the notification to the session as its media controls, and
        // compact view index 0 is the single action added above.
        builder.setStyle(
            MediaStyle()
                // Tells Android which is the control session
                .setMediaSession(mediaSession?.sessionToken)
                // Defines which action (index in the `addAction`) will be shown on collapsed view
                .setShowActionsInCompactView(0)
        )

        return builder.build()
    }

    // Update the notification so the system knows the state changed
    fun refreshNotification() {
        // Uses the same notification id as START, so the existing foreground notification is
        // replaced rather than a second one being posted.
        startForeground(998262223, buildNotification())
    }

}
