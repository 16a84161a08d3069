/*
 * Builds its whole view in code and keeps one shared position, currentIndex, which the swipe
 * handlers change and showCurrentPage draws. newInstance places the pages and starting index in
 * the arguments. onCreate reads them, prefers an index saved by onSaveInstanceState, and clamps it
 * to the pages. The right-out listener is held only in a field, so a recreated fragment has none
 * until setOnRightOutListener is called again.
 */
package uk.co.welvavel.common.thirdparty.paperonboarding

import android.graphics.PorterDuff
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import uk.co.welvavel.common.thirdparty.paperonboarding.listeners.OnSwipeListener
import uk.co.welvavel.common.thirdparty.paperonboarding.listeners.PaperOnboardingOnRightOutListener

/**
 * Shows the pages one at a time: the page's colour behind its icon, title and description, over a
 * bar with one icon per page in which the current page's icon is bright. Swiping left moves to the
 * next page and swiping right to the previous one; swiping left on the last page tells the
 * right-out listener.
 */
class PaperOnboardingFragment : Fragment() {

    /**
     * Empty when the arguments hold no page list.
     */
    private var pages = ArrayList<PaperOnboardingPage>()
    private var currentIndex = 0
    private var onRightOutListener: PaperOnboardingOnRightOutListener? = null

    private lateinit var rootLayout: LinearLayout
    private lateinit var iconView: ImageView
    private lateinit var titleView: TextView
    private lateinit var descriptionView: TextView
    private lateinit var barLayout: LinearLayout

    companion object {
        private const val ELEMENTS_PARAM = "elements"
        private const val INITIAL_SLIDE_PARAM = "initialSlide"
        private const val CURRENT_SLIDE_STATE = "currentSlide"

        @JvmStatic
        fun newInstance(elements: ArrayList<PaperOnboardingPage>, initialSlide: Int): PaperOnboardingFragment {
            val fragment = PaperOnboardingFragment()
            val args = Bundle()
            // Kept in the arguments so the framework hands the pages back when it recreates the
            // fragment.
            args.putSerializable(ELEMENTS_PARAM, elements)
            args.putInt(INITIAL_SLIDE_PARAM, initialSlide)
            fragment.arguments = args
            return fragment
        }
    }

    fun setOnRightOutListener(l: PaperOnboardingOnRightOutListener) {
        onRightOutListener = l
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        pages = (args?.getSerializable(ELEMENTS_PARAM) as? ArrayList<PaperOnboardingPage>) ?: ArrayList()
        // A saved index wins over the initial slide; Bundle.getInt gives 0 when its key is
        // missing.
        currentIndex = savedInstanceState?.getInt(CURRENT_SLIDE_STATE) ?: args?.getInt(INITIAL_SLIDE_PARAM) ?: 0
        // With 3 pages an initial slide of 5 becomes 2 and -1 becomes 0; with no pages the index
        // is 0.
        currentIndex = currentIndex.coerceIn(0, maxOf(0, pages.size - 1))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so that onCreate restores this page, not the initial slide, after recreation.
        outState.putInt(CURRENT_SLIDE_STATE, currentIndex)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val metrics = resources.displayMetrics
        // 20 dp in pixels: at a density of 2 this is 40 px.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, metrics).toInt()
        val barIconSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, metrics).toInt()

        iconView = ImageView(context)
        iconView.scaleType = ImageView.ScaleType.FIT_CENTER
        // Height 0 with weight 1 gives the icon all the height left after the texts and the bar.
        iconView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)

        titleView = TextView(context)
        titleView.gravity = Gravity.CENTER
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        titleView.setPadding(padding, padding, padding, padding / 2)

        descriptionView = TextView(context)
        descriptionView.gravity = Gravity.CENTER
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        descriptionView.setPadding(padding, 0, padding, padding)

        barLayout = LinearLayout(context)
        barLayout.orientation = LinearLayout.HORIZONTAL
        barLayout.gravity = Gravity.CENTER
        barLayout.setPadding(0, padding / 2, 0, padding)
        // Bar icons are added in page order, so child i of barLayout is page i, as showCurrentPage
        // assumes.
        for (page in pages) {
            val barIcon = ImageView(context)
            barIcon.setImageResource(page.bottomBarIconRes)
            barIcon.setColorFilter(page.titleColor, PorterDuff.Mode.SRC_IN)
            val lp = LinearLayout.LayoutParams(barIconSize, barIconSize)
            lp.setMargins(padding / 4, 0, padding / 4, 0)
            barLayout.addView(barIcon, lp)
        }

        rootLayout = LinearLayout(context)
        rootLayout.orientation = LinearLayout.VERTICAL
        rootLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        rootLayout.setPadding(0, padding, 0, 0)
        rootLayout.addView(iconView)
        rootLayout.addView(titleView)
        rootLayout.addView(descriptionView)
        rootLayout.addView(barLayout)

        rootLayout.setOnTouchListener(object : OnSwipeListener(context) {
            override fun onSwipeLeft() {
                // With 3 pages, index 2 is the last page, so a left swipe there calls the listener
                // instead of moving; with no pages every left swipe does.
                if (currentIndex < pages.size - 1) {
                    currentIndex++
                    showCurrentPage()
                } else {
                    onRightOutListener?.onRightOut()
                }
            }

            override fun onSwipeRight() {
                // The first page ignores a right swipe.
                if (currentIndex > 0) {
                    currentIndex--
                    showCurrentPage()
                }
            }
        })

        // Draws the current page before the view is returned.
        showCurrentPage()
        return rootLayout
    }

    private fun showCurrentPage() {
        // With no pages the views keep their empty state.
        val page = pages.getOrNull(currentIndex) ?: return
        rootLayout.setBackgroundColor(page.bgColor)
        iconView.setImageResource(page.contentIconRes)
        titleView.text = page.title
        titleView.setTextColor(page.titleColor)
        descriptionView.text = page.description
        descriptionView.setTextColor(page.descriptionColor)
        // The current page's icon is bright and the others faded.
        for (i in 0 until barLayout.childCount) {
            barLayout.getChildAt(i).alpha = if (i == currentIndex) 1f else 0.4f
        }
    }
}
