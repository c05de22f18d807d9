/*
 * Builds a horizontal bottom tab bar in code, with one equal-width, clickable cell per entry in
 * tabTitles, and styles the selected cell in bold white. The cells are built once in onCreateView,
 * so titles must be set before the view is created. They are saved to the state bundle under
 * "tabTitles" and restored from it. A click reports its index to the delegate from receiveDelegate
 * and then restyles the cells, while changeCurrentTab only restyles them. Badges are views tagged
 * "badge" inside a cell, and each update replaces the old one. changeVisibility slides the bar in
 * or out and switches its visibility at the matching end of the animation.
 */
package tech.pritafen.eitri.android.internal

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.toColorInt
import kotlin.math.roundToInt
import tech.pritafen.eitri.android.customNavigation.EitriCustomAbstractTabUI
import tech.pritafen.eitri.android.utils.ThemeUtils
import tech.pritafen.eitri.android.customNavigation.EitriTabViewDelegate
import tech.pritafen.eitri.android.models.ChangeCurrentTabOptions
import tech.pritafen.eitri.android.service.model.BottomBarUpdateTabBadgeInput
import tech.pritafen.eitri.android.service.model.ScrollDirectionChangedModel

/**
 * Bottom tab bar built in code. BottomTabProvider sets the tab titles, and they survive
 * recreation through the saved-state bundle.
 */
class CustomBottomTabUI : EitriCustomAbstractTabUI() {

    /**
     * Assigned only in onCreateView, so selectTab, changeVisibility, changeCurrentTab and
     * updateTabBadge throw UninitializedPropertyAccessException if called before the view exists.
     */
    private lateinit var bottomBar: LinearLayout
    /**
     * Stays null until receiveDelegate runs, and until then a click only restyles the tabs.
     */
    private var delegate: EitriTabViewDelegate? = null
    /**
     * Read only when the cells are built in onCreateView, so changing it afterwards leaves the
     * existing cells untouched.
     */
    var tabTitles: List<String> = emptyList()
    val unselectedColor = ThemeUtils.parseHexColor("#B2B2B2")
    val selectedColor = ThemeUtils.parseHexColor("#ffffff")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Replaces the titles only when the bundle holds the key, and otherwise keeps whatever was
        // assigned before.
        savedInstanceState?.getStringArray("tabTitles")?.let { saved ->
            tabTitles = saved.toList()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArray("tabTitles", tabTitles.toTypedArray())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()

        bottomBar = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER

            // 60dp converted to pixels; for example, a density of 2.75 gives 165 px.
            val heightPx = (60 * context.resources.displayMetrics.density).roundToInt()

            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                heightPx
            )

            setBackgroundColor(Color.WHITE)
        }

        // Posted so that the bar has a measured width and height before the bitmap is sized from
        // them.
        bottomBar.post {
            val width = bottomBar.width
            val height = bottomBar.height
            // Measured in raw pixels, not dp, so the grid looks denser on high-density screens.
            val gridSize = 60f // spacing between grid lines

            // Background bitmap
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // Draw the gradient background
            val colorStart = "#1770E3".toColorInt()
            val colorEnd = "#202087".toColorInt()

            val gradientPaint = Paint().apply {
                // Both ends sit at the horizontal centre, so the gradient runs straight down from
                // the top colour to the bottom colour, and CLAMP holds the end colours beyond that
                // range.
                shader = LinearGradient(
                    width / 2f,
                    0f,
                    width / 2f,
                    height.toFloat(),
                    colorStart,
                    colorEnd,
                    Shader.TileMode.CLAMP
                )
            }

            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), gradientPaint)

            // Draw a light-blue grid overlay
            val gridColor = Color.argb(127, 127, 170, 229)

            // The colour's alpha of 127 draws the grid lines at roughly half opacity over the
            // gradient.
            val gridPaint = Paint().apply {
                color = gridColor
                strokeWidth = 1f
                style = Paint.Style.STROKE
                isAntiAlias = true
            }

            // Draw vertical lines
            var x = 0f
            // Draws a line at every 60 px up to and including the edge; for example, a width of
            // 1080 gives 19 lines (0, 60, …, 1080).
            while (x <= width) {
                canvas.drawLine(x, 0f, x, height.toFloat(), gridPaint)
                x += gridSize
            }

            // Draw horizontal lines
            var y = 0f
            while (y <= height) {
                canvas.drawLine(0f, y, width.toFloat(), y, gridPaint)
                y += gridSize
            }

            // Apply bitmap as LinearLayout background
            val bgDrawable = BitmapDrawable(context.resources, bitmap)
            // Replaces the white background set when the bar was created.
            bottomBar.background = bgDrawable
        }

        // Each cell has width 0 and weight 1, so the cells split the bar evenly, and each click
        // listener captures its own index.
        for ((index, title) in tabTitles.withIndex()) {
            val container = FrameLayout(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f
                )
                setOnClickListener { onTabClick(index, it) }
            }

            val textView = TextView(requireContext()).apply {
                text = title
                gravity = Gravity.CENTER
                setTextColor(unselectedColor)
            }

            val textParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            // The TextView is the cell's first child, which is what selectTab reads through
            // getChildAt(0), and badges added later sit above it.
            container.addView(textView, textParams)

            bottomBar.addView(container)
        }

        // Runs once after the first layout pass, since it removes itself, and reapplies the tab-0
        // selection to the laid-out cells.
        bottomBar.viewTreeObserver.addOnGlobalLayoutListener(
            object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Use viewTreeObserver from the view you're watching
                    bottomBar.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    selectTab(0)
                }
            }
        )
        // Styles tab 0 at once, so the bar never shows without a selection.
        selectTab(0)

        return bottomBar
    }

    private fun onTabClick(index: Int, view: View) {
        delegate?.reportSelectedItem(index)
        selectTab(index)
    }

    /**
     * An index that is null or matches no cell leaves every tab unselected, and children that are
     * not a FrameLayout holding a TextView are skipped.
     */
    private fun selectTab(index: Int?) {
        val count = bottomBar.childCount
        for (i in 0 until count) {
            val container = bottomBar.getChildAt(i) as? FrameLayout ?: continue
            val textView = container.getChildAt(0) as? TextView ?: continue

            if (index != null && i == index) {
                // Selected tab: white bold text
                textView.setTextColor(selectedColor)
                // Bold is applied on top of the current typeface, while unselected tabs are reset
                // to Typeface.DEFAULT.
                textView.setTypeface(textView.typeface, Typeface.BOLD)
            } else {
                // Unselected tab: reset to default
                textView.setTextColor(unselectedColor)
                textView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
            }
        }
    }

    /**
     * Showing makes the bar visible at the start of a 200 ms slide back to 0. Hiding slides it
     * down by its height plus 20dp and sets it to GONE only at the end. For example, with a height
     * of 165 px and a density of 2.75, it moves 55 + 165 = 220 px.
     */
    override fun changeVisibility(visibility: Boolean) {
        if (visibility) {
            bottomBar.animate()
                .translationY(0f)
                .setDuration(200L)
                .withStartAction { showBottomBar(bottomBar) }
                .start()
        } else {
            val distance =
                20f * this@CustomBottomTabUI.resources.displayMetrics.density + bottomBar.height
            bottomBar.animate()
                .translationY(distance)
                .setDuration(200L)
                .withEndAction { hideBottomBar(bottomBar) }
                .start()
        }
    }

    private fun showBottomBar(bar: View) {
        bar.visibility = View.VISIBLE
    }

    private fun hideBottomBar(bar: View) {
        bar.visibility = View.GONE
    }

    /**
     * Only restyles the tabs and does not notify the delegate.
     */
    override fun changeCurrentTab(options: ChangeCurrentTabOptions) {
        selectTab(options.index)
    }

    /**
     * A null index throws. An index with no matching FrameLayout does nothing. A null content only
     * removes the existing badge, and any other content is trimmed into a new badge.
     */
    override fun updateTabBadge(input: BottomBarUpdateTabBadgeInput) {
        val index = input.index
            ?: throw IllegalArgumentException("updateTabBadge.missingTabIndex")
        val tab = bottomBar.getChildAt(index) as? FrameLayout

        // Remove previous badge if exists
        if (tab != null) {
            val badge = tab.findViewWithTag<BadgeView>("badge")
            if (badge != null) {
                tab.removeView(badge)
            }
        }

        val content = input.content
        if (content != null) {
            val tab = bottomBar.getChildAt(index) as? FrameLayout
            tab?.let {
                val badgeView = BadgeView(requireContext(), content.trim()).apply {
                    tag = "badge"
                }
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.CENTER_HORIZONTAL
                ).apply {
                    // With CENTER_HORIZONTAL gravity, the left margin shifts the badge 20dp right
                    // of the cell centre, and the top margin drops it 8dp from the top.
                    topMargin = (8f * resources.displayMetrics.density).roundToInt()
                    leftMargin = (20f * resources.displayMetrics.density).roundToInt()
                }
                it.addView(badgeView, params)
            }
        }
    }

    /**
     * Only logs the direction, and the bar does not react to it.
     */
    override fun scrollDirectionChanged(model: ScrollDirectionChangedModel) {
        Log.d("CustomBottomTabUI", "Scroll direction changed: ${model.direction}")
    }

    /**
     * Kept for onTabClick, which is the only place the delegate is called.
     */
    override fun receiveDelegate(delegate: EitriTabViewDelegate) {
        this.delegate = delegate
    }
}
