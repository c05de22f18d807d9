/*
 * Resolves the current activity through a weakly held super app, requests a Play review flow, and
 * launches that flow once the request completes.
 */
package tech.pritafen.eitri.android.internal

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

internal class ReviewPromptLauncher(private val app: SuperAppWeakRef) {

    /**
     * Launches the Google Play in-app review flow for the current activity.
     */
    fun launchReview() {
        // A cleared weak reference means the super app is gone, so this throws instead of
        // continuing.
        val superApp = app.superAppRef.get() ?: throw Exception("SuperApp.instance.disposed")
        val activity = MachineStateRecovery.getOrCreateContext(superApp.instanceId).currentActivity()
        val manager = ReviewManagerFactory.create(activity)
        val task = manager.requestReviewFlow()
        task.addOnCompleteListener { onReviewTaskComplete(manager, activity, it) }
    }

    private fun onReviewTaskComplete(
        manager: ReviewManager,
        context: Context,
        task: Task<ReviewInfo>,
    ) {
        // On a failed request nothing is launched and no error is reported.
        if (task.isSuccessful) {
            val review = task.result
            // The cast holds because launchReview passes the activity as this context.
            manager.launchReviewFlow(context as Activity, review)
        }
    }
}
