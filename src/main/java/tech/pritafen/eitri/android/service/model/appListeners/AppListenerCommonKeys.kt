/*
 * Names six app listener events, from resume and focus loss to media playback.
 */
package tech.pritafen.eitri.android.service.model.appListeners

enum class AppListenerCommonKeys {
    onResume,
    onLostUserFocus,
    onUserTappedActiveTab,
    onKeyboardChange,
    onMediaSessionPlay,
    onMediaSessionPause
}
