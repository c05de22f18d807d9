package tech.pritafen.eitri.android.service

import android.net.Uri
import tech.pritafen.eitri.android.internal.MimeTypeResolver
import tech.pritafen.eitri.android.internal.OpenFilePickerAction
import tech.pritafen.eitri.android.internal.PickFileCoroutine
import tech.pritafen.eitri.android.service.model.OpenFilePickerInput
import tech.pritafen.eitri.android.views.EitriAppBasePlayerActivity

/**
 * Opens the system's document or image picker from the player activity and returns the URIs the
 * user picked; a cancelled pick gives an empty set.
 */
class DocumentPickerService {
    suspend fun pickDocument(input: OpenFilePickerInput, activity: EitriAppBasePlayerActivity): Set<Uri> =
        OpenFilePickerAction(MimeTypeResolver, input, activity).pickFile()

    suspend fun pickImage(input: OpenFilePickerInput, activity: EitriAppBasePlayerActivity): Set<Uri> =
        PickFileCoroutine(MimeTypeResolver, input, activity).pick()
}
