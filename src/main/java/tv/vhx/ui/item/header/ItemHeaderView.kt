/*
 * Renders an item header from a single State: an optional parent line, a title, a row of subtitle
 * tags, quality badges and an options button. Each render call rewrites every part of the view. It
 * sets visibilities and text, rebuilds the tag TextViews inside the flexbox, toggles the badges
 * and routes option taps to the state's action handler. Tag texts get separators appended, and a
 * trailing bullet or comma is then stripped from the last tag.
 */
package tv.vhx.ui.item.header

import android.content.Context
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.flexbox.FlexboxLayout
import com.vimeo.player.ott.models.video.metadata.SearchableMetadata
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.extension.lazyBind
import tv.vhx.extension.onClick
import tv.vhx.ui.StatefulView
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.ui.theme.ThemeManager

class ItemHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr),
    StatefulView<ItemHeaderView.State> {

    /**
     * Nullable bindings: every use goes through ?., so a null lookup leaves that part of the
     * header untouched instead of failing.
     */
    private val parentTitleTextView: TextView? by lazyBind(R.id.item_parent_title)
    private val titleTextView: TextView? by lazyBind(R.id.item_title)
    private val optionsButton: ImageView? by lazyBind(R.id.item_options_button)
    private val container: FlexboxLayout? by lazyBind(R.id.content_container)
    private val icon4kBadge: ImageView? by lazyBind(R.id.icon4kBadge)
    private val icon51AudioBadge: ImageView? by lazyBind(R.id.icon51AudioBadge)
    private val iconHDRBadge: ImageView? by lazyBind(R.id.iconHDRBadge)
    

    init {
        // These views are bound lazily by ids from this layout, so inflation has to happen before
        // render reads them.
        inflate(context, R.layout.item_header_view, this)
    }

    override fun render(state: State) {
        // A null or blank parent hides the line. The text is still assigned below.
        parentTitleTextView?.visibility = if (state.parent.isNullOrBlank()) View.GONE else View.VISIBLE
        optionsButton?.visibility = if (state.showOptionsButton) View.VISIBLE else View.GONE

        parentTitleTextView?.text = state.parent
        // Makes any clickable spans in the parent text respond to taps.
        parentTitleTextView?.movementMethod = LinkMovementMethod.getInstance()
        titleTextView?.text = state.title
        // A null subtitle becomes an empty list, which only clears the tag container.
        createTagsTextViews(state.subtitle.orEmpty())

        showOrHideBadges(state)

        // clicks are throttled to at most one per second
        optionsButton?.onClick(TimeUnit.SECONDS.toMillis(1)) { state.actionHandler.invoke(State.Action.OptionsSelected) }
    }

    /**
     * Rebuilds the tag row from scratch on every render, so tags from an earlier state never
     * remain.
     */
    private fun createTagsTextViews(values: List<CharSequence>) {

        // clean any previous TextViews
        container?.removeAllViews()

        var lastTextView: TextView? = null
        values.forEachIndexed { index, value ->
            val newTextView: TextView = createTextView(index, values, value)
            lastTextView = newTextView
            newTextView.movementMethod = LinkMovementMethod.getInstance()
            container?.addView(newTextView)

        }

        // Drops the separator dangling from the final tag. For example, " B, " trims to " B," and
        // then becomes " B".
        lastTextView?.let {
            val textWithBullet = it.text.trimEnd()
            if (textWithBullet.endsWith("•")) {
                it.text = textWithBullet.removeSuffix("•")
            } else if(textWithBullet.endsWith(",")) {
                it.text = textWithBullet.removeSuffix(",")
            }
        }


    }

    /**
     * Builds one single-line, 12sp, theme-coloured tag whose text includes the separator its
     * position calls for.
     */
    private fun createTextView(
        index: Int,
        values: List<CharSequence>,
        value: CharSequence
    ): TextView {
        val textView = TextView(context)
        textView.id = ConstraintLayout.generateViewId()
        textView.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )

        textView.maxLines = 1
        textView.gravity = Gravity.CENTER_VERTICAL

        val textColor = ThemeManager.getAttributeColor(textView.context, R.attr.secondaryTextColor)
        textView.setTextColor(textColor)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        var text: CharSequence = value

        // Worked example for ["A•", "B", "C"]. "A•" has no previous tag and ends with a bullet, so
        // it stays "A•". "B" follows a bullet and becomes " B, ". "C" is last and stays "C".
        val previousIndex: Int = index - 1
        val prevTag = if(previousIndex>-1) values[previousIndex] else null

        if(prevTag != null && prevTag.endsWith("•")){
            text = TextUtils.concat(" ", value, ", ")
        } else if (index != values.lastIndex && !text.endsWith("•")) {
            text = TextUtils.concat(value, ", ")
        }

        textView.text = text
        return textView
    }

    private fun showOrHideBadges(state: State) {
        icon4kBadge?.visibility = if (state.has4kBadge) View.VISIBLE else View.GONE
        icon51AudioBadge?.visibility = if (state.has51AudioBadge) View.VISIBLE else View.GONE
        iconHDRBadge?.visibility = if (state.hasHDRBadge) View.VISIBLE else View.GONE
    }

    /**
     * The immutable input to render. Of the Action types, this view only emits OptionsSelected,
     * through actionHandler.
     */
    data class State(
        val parent: CharSequence? = null,
        val title: CharSequence,
        val subtitle: List<CharSequence>? = null,
        val showOptionsButton: Boolean = true,
        val has4kBadge: Boolean = false,
        val has51AudioBadge: Boolean = false,
        val hasHDRBadge: Boolean = false,
        val actionHandler: (Action) -> Unit
    ) {

        sealed class Action {
            object OptionsSelected : Action()
            class MetadataSelected(val metadata: SearchableMetadata) : Action()
            class ItemReferenceSelected(val reference: ItemReference) : Action()
        }

        /**
         * Holds an id and an optional ContextParent. LiveEvent always passes a null parent.
         */
        sealed class ItemReference(val id: Long, val parent: ContextParent?) {
            class LiveEvent(id: Long) : ItemReference(id, null)
            class Collection(id: Long, parent: ContextParent? = null) : ItemReference(id, parent)
        }
    }
}
