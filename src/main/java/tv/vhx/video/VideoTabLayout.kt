/*
 * Rebuilds the row of title views from the pager's adapter whenever the adapter reports a data
 * change or a page is selected, and colors the current page's title.
 */
package tv.vhx.video

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import tv.vhx.R

/** A row of tab titles that follows a pager of VideoPagerAdapter, and turns its page when a title is tapped. */
class VideoTabLayout(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    fun syncWith(viewPager: ViewPager2) {
        // The pager must already hold a VideoPagerAdapter, or the cast throws.
        val adapter = viewPager.adapter as VideoPagerAdapter
        fun update() {
            // Each update drops and recreates every title, so highlights and click targets match
            // the current tabs.
            removeAllViews()
            adapter.tabs.forEachIndexed { index, tab ->
                addView(TextView(context).apply {
                    setText(tab.title)
                    // Padding values are in pixels.
                    setPadding(24, 16, 24, 16)
                    setTextColor(context.getColor(if (index == viewPager.currentItem) R.color.primary_text else R.color.secondary_text))
                    setOnClickListener { viewPager.currentItem = index }
                })
            }
        }
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // submit calls notifyDataSetChanged, which arrives here as onChanged.
            override fun onChanged() = update()
        })
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = update()
        })
    }
}
