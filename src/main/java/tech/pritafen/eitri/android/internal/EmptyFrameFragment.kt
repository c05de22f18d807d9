/*
 * Supplies a fragment whose only view is an empty white FrameLayout, built in code rather than
 * inflated from a layout file.
 */
package tech.pritafen.eitri.android.internal

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

internal class EmptyFrameFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val fragment = FrameLayout(requireContext())
        // The white background makes the frame opaque, so whatever lies behind it does not show
        // through.
        fragment.setBackgroundColor(Color.WHITE)
        return fragment
    }
}
