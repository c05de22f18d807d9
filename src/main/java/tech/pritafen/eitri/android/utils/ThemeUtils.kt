/*
 * Static helpers for window appearance: locking orientation to the fold posture, setting status
 * bar icon contrast, choosing the light or dark Theme from the system night mode, parsing and
 * judging colors, reading system bar sizes and converting dp to pixels. Each helper reads from the
 * Context, Activity or Resources passed in and keeps no state of its own. handleDeviceRotationLock
 * is the only one that starts ongoing work: a coroutine that collects window layout updates.
 */
package tech.pritafen.eitri.android.utils

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.view.ViewConfiguration
import androidx.core.view.WindowCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.pritafen.eitri.android.publicModels.Theme
import tech.pritafen.eitri.android.publicModels.ThemeConfig

class ThemeUtils {
    companion object {
        /**
         * This re-runs on every window layout change, such as folding or unfolding. Only the first
         * folding feature is looked at. The collection ends when the activity is destroyed.
         */
        fun handleDeviceRotationLock(activity: Activity) {
            ((activity as? LifecycleOwner)?.lifecycleScope ?: CoroutineScope(Dispatchers.Main)).launch {
                WindowInfoTracker.getOrCreate(activity)
                    .windowLayoutInfo(activity)
                    .collect { info ->
                        val foldingFeature =
                            info.displayFeatures.filterIsInstance<FoldingFeature>()
                                .firstOrNull()

                        // Lock to landscape when a vertical fold is present,
                        // otherwise lock to portrait
                        val decorView = activity.window.decorView
                        // Posting to the decor view runs the orientation change on the UI thread's
                        // queue, after the current collect step returns.
                        decorView.post {
                            // A horizontal fold counts the same as no fold and gives portrait.
                            if (foldingFeature != null && foldingFeature.orientation == FoldingFeature.Orientation.VERTICAL) {
                                activity.requestedOrientation =
                                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            } else {
                                activity.requestedOrientation =
                                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            }
                        }
                    }
            }
        }

        /**
         * light = true turns off the light status bar appearance, so the system draws light icons
         * meant for a dark background. A null activity or window does nothing.
         */
        fun setStatusBarTextWhiteColor(activity: Activity?, light: Boolean) {
            activity?.window?.let { window ->
                val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                insetsController.isAppearanceLightStatusBars = light.not()
            }
        }

        /**
         * The dark theme is returned only when isDarkMode is true; either theme may be null.
         */
        fun getThemeConfig(
            androidContext: Context,
            themeConfig: ThemeConfig
        ): Theme? {
            if (isDarkMode(androidContext)) {
                return themeConfig.dark
            }
            return themeConfig.light
        }

        fun isDarkMode(androidContext: Context): Boolean {
            // Masking keeps only the night bits of uiMode. UI_MODE_NIGHT_UNDEFINED falls through
            // to the light branch.
            val currentNightMode: Int =
                androidContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            return when (currentNightMode) {
                Configuration.UI_MODE_NIGHT_NO -> {
                    false
                }

                Configuration.UI_MODE_NIGHT_YES -> {
                    true
                }
                // default is light theme!
                else -> {
                    // Night mode is not active, we're using the light theme
                    return false
                }
            }
        }

        fun parseHexColor(colorCandidate: String): Int {

            val colorString = colorCandidate.trimStart('#')
            val rgb: Int
            // Example: "#abc" becomes "abc", and each digit is doubled to aa, bb and cc, giving
            // rgb(170, 187, 204). A three-character string with a non-hex digit throws
            // NumberFormatException.
            if (colorString.length == 3) {
                val red = ("" + colorString[0] + colorString[0]).toInt(radix = 16)
                val green = ("" + colorString[1] + colorString[1]).toInt(radix = 16)
                val blue = ("" + colorString[2] + colorString[2]).toInt(radix = 16)
                rgb = android.graphics.Color.rgb(red, green, blue)
            } else {
                // Other lengths use the untrimmed input, so Color.parseColor needs the leading '#'
                // here and throws IllegalArgumentException otherwise.
                rgb = android.graphics.Color.parseColor(colorCandidate)
            }

            return rgb;
        }

        /**
         * The weights sum to 1.0, so white scores 255 and black 0. Pure red scores sqrt(65025 *
         * 0.241), about 125, which is below 127 and counts as dark. Alpha is ignored.
         */
        fun isDarkColor(color: Int): Boolean {
            val rgb = intArrayOf(
                android.graphics.Color.red(color),
                android.graphics.Color.green(color),
                android.graphics.Color.blue(color)
            )
            // Here we are calculating the "perceptive luminance"
            val luminance =
                sqrt(
                    rgb[0] * rgb[0].toDouble() * 0.241 +
                            rgb[1] * rgb[1].toDouble() * 0.691 +
                            rgb[2] * rgb[2].toDouble() * 0.068
                ).toInt()

            // Colors below this luminance are considered dark
            return luminance < 127
        }

        fun getStatusBarHeight(resources: Resources): Int {
            // The system dimen is looked up by name in the android package; an id of 0 means it is
            // absent and the height is 0.
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (resourceId > 0) {
                resources.getDimensionPixelSize(resourceId)
            } else {
                0
            }
        }

        fun getNavBarHeight(context: Context): Int {
            // Returns 0 whenever hasNavigationBar is false, even if the dimen exists.
            if (!hasNavigationBar(context)) {
                return 0
            }

            val resourceId =
                context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
            return if (resourceId > 0) {
                context.resources.getDimensionPixelSize(resourceId)
            } else {
                0
            }
        }

        fun hasNavigationBar(context: Context): Boolean {
            // Any device without a hardware menu key is treated as having a navigation bar.
            return !ViewConfiguration.get(context).hasPermanentMenuKey()
        }


        fun dpToPx(context: Context, dp: Int): Int {
            // Scales by the display density, and roundToInt rounds ties up: 10 dp at density 2.75
            // is 27.5, giving 28.
            return (dp * context.resources.displayMetrics.density).roundToInt()
        }


        fun dpToPx(context: Context, dp: Long): Int {
            // Long times Float yields a Float, so very large dp values lose precision before
            // rounding.
            return (dp * context.resources.displayMetrics.density).roundToInt()
        }

        fun dpToPx(context: Context, dp: Float): Int {
            return (dp * context.resources.displayMetrics.density).roundToInt()
        }

        fun dpToPx(context: Context, dp: Double): Int {
            return (dp * context.resources.displayMetrics.density).roundToInt()
        }
    }
}
