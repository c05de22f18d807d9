/*
 * Input holding two required, non-null strings: a track and an artist.
 */
package tech.pritafen.eitri.android.service.model

data class MediaSessionStartInput(val track: String, val artist: String)
