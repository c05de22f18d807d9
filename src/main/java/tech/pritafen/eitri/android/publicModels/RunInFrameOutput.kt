/*
 * Data-class wrapper holding exactly one Fragment, compared by that value.
 */
package tech.pritafen.eitri.android.publicModels

import androidx.fragment.app.Fragment

data class RunInFrameOutput(
    val fragment: Fragment
)
