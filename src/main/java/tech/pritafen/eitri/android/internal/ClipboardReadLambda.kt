package tech.pritafen.eitri.android.internal

import android.content.ClipboardManager
import android.content.Context

/** Reads the clipboard's first item as text. */
internal class ClipboardReadLambda(
    val holder: SuperAppWeakRefHolder,
) {

    fun read(): Any? {
        // Throws when the instance is disposed, before the clipboard is touched.
        val context = (holder.superAppRef.get() ?: throw Exception("SuperApp.instance.disposed"))
            .getEitriMachineContext().getAndroidContext()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Null when nothing is on the clipboard.
        val item = clipboard.primaryClip?.getItemAt(0)
        // An empty clipboard or a non-text item returns null.
        return item?.text?.toString()
    }
}
