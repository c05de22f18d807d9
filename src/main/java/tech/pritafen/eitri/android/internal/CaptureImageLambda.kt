package tech.pritafen.eitri.android.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

// Camera integration
internal suspend fun ActivityHolder.captureImage(uri: Uri?): Any? =
    withContext(Dispatchers.Main) {
        // Runs on Main because an activity is started from here.
        suspendCancellableCoroutine<Any?> { continuation ->
            // The camera is only started when the continuation could be attached as the pending result.
            if (pendingResult.tryAttach(continuation)) {
                // Request code 3020 must match the result handler that resumes pendingResult.
                val hardwareIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                (this@captureImage as Activity).startActivityForResult(hardwareIntent, 3020)
            }
        }
    }
