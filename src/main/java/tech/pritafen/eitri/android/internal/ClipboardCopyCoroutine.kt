/*
 * Copies the model's text to the system clipboard as plain-text clip data, reaching the clipboard
 * service through the UI context of a weakly held super app.
 */
package tech.pritafen.eitri.android.internal

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import tech.pritafen.eitri.android.service.model.ClipboardTextModel

/**
 * Copies the given text to the system clipboard.
 */
internal class ClipboardCopyCoroutine(
    private val clipboardHolder: SuperAppWeakRefHolder,
    private val model: ClipboardTextModel
) {
    fun copy() {
        // An empty weak reference means the super app is gone, so the copy fails instead.
        val app = clipboardHolder.superAppRef.get()
            ?: throw Exception("SuperApp.instance.disposed")
        val activity = app.getEitriMachineContext().getAndroidUIContext()
        val clipboard =
            activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("text", model.text)
        clipboard.setPrimaryClip(clip)
    }
}
