/*
 * Forwards media session start, play, pause and stop to MediaPlaybackService, passing the Eitri
 * machine's current UI context on each call.
 */
package tech.pritafen.eitri.android.service

import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.service.model.MediaSessionStartInput

class MediaSessionService(
    val superApp: SuperApp
) {

    /**
     * start also passes the machine instance ID and the track and artist from the input.
     */
    fun start(input: MediaSessionStartInput) {
        val ctx = this.superApp.getEitriMachineContext().getAndroidUIContext()
        val eitriMachineInstanceId = this.superApp.EITRI_MACHINE_INSTANCE_ID
        MediaPlaybackService.initialize(
            ctx,
            eitriMachineInstanceId,
            input.track,
            input.artist
        )
    }

    fun play() {
        val ctx = this.superApp.getEitriMachineContext().getAndroidUIContext()
        MediaPlaybackService.play(ctx)
    }

    fun pause() {
        val ctx = this.superApp.getEitriMachineContext().getAndroidUIContext()
        MediaPlaybackService.pause(ctx)
    }

    fun stop() {
        val ctx = this.superApp.getEitriMachineContext().getAndroidUIContext()
        MediaPlaybackService.stop(ctx)
    }
}
