/*
 * Asks Google Play's in-app review API for review info and, once that request succeeds, launches
 * the review flow over the current UI context.
 */
package tech.pritafen.eitri.android.service

import android.app.Activity
import android.content.Context
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import tech.pritafen.eitri.android.SuperApp

class AppReviewService(
    val superApp: SuperApp
) {
    /** Play's review manager for the context; the Play Store behind it is the host's. */
    internal var createReviewManager: (Context) -> ReviewManager = ReviewManagerFactory::create

    suspend fun presentReviewRequest() {
        val context = this.superApp.getEitriMachineContext().getAndroidUIContext()
        val reviewManager = createReviewManager(context)
        // The result arrives in a task listener, so presentReviewRequest returns before the flow
        // starts, and a failed request is dropped without any error.
        reviewManager.requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                // Requires the UI context to be an Activity, otherwise the cast throws
                // ClassCastException inside the listener.
                reviewManager.launchReviewFlow(
                    context as Activity,
                    reviewInfo
                )
            }
        }
    }
}
