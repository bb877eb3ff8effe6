/*
 * Builds the header state for a video screen from its item context: a clickable parent collection
 * name, the title, a subtitle of clickable metadata values, and quality badges. One handler serves
 * every header action and opens the actions dialog, a metadata search screen or the referenced
 * collection.
 */
package tv.vhx.video

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import com.vimeo.player.ott.models.video.OttVideo
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.header.ItemHeaderView
import tv.vhx.video.metadata.MetadataSearchFragment

/** The video's header: parent collection and tags as links; each tag type but the last ends in "•". */
internal fun VideoDetailsFragment.itemHeaderState(videoContext: ItemContext<OttVideo>): ItemHeaderView.State {
    val video = videoContext.item
    val parent = videoContext.parent as? ContextParent.Collection
    // Metadata and collection taps navigate only when homeActivity is a NavigationController;
    // otherwise they do nothing.
    val handler: (ItemHeaderView.State.Action) -> Unit = { action ->
        val navigation = homeActivity as? NavigationController
        when (action) {
            ItemHeaderView.State.Action.OptionsSelected -> getVideoDetailsUiActions().let {
                // The dialog lists the call-to-actions current at tap time, and a chosen action
                // goes to the screen's action handler.
                it.showActionsDialog(videoContext, model.callToActions.value, it::action)
            }
            is ItemHeaderView.State.Action.MetadataSelected ->
                navigation?.navigateTo(MetadataSearchFragment.newInstance(action.metadata), MetadataSearchFragment.TAG)
            is ItemHeaderView.State.Action.ItemReferenceSelected -> navigation?.let {
                // The collection takes the reference id and the current parent's title, or an
                // empty title when the video has no collection parent.
                ItemRouter(Screen.VIDEO_MOBILE).route(ItemContext(Collection(action.reference.id, parent?.title.orEmpty()), action.reference.parent), it)
            }
        }
    }
    // groupBy keeps the order in which each type first appears, so values of one type sit together
    // in metadata order.
    val groups = video.metadata.groupBy { it.type }.values
    return ItemHeaderView.State(
        parent = parent?.title?.let {
            link(it, "") { handler(ItemHeaderView.State.Action.ItemReferenceSelected(ItemHeaderView.State.ItemReference.Collection(parent.id, parent.parent))) }
        },
        title = video.title,
        subtitle = groups.flatMapIndexed { index, group ->
            group.mapIndexed { position, metadata ->
                val bullet = if (position == group.lastIndex && index < groups.size - 1) "•" else ""
                link(metadata.value, bullet) { handler(ItemHeaderView.State.Action.MetadataSelected(metadata)) }
            }
        },
        has4kBadge = video.is4k,
        has51AudioBadge = video.has51Audio,
        hasHDRBadge = video.isHdr,
        actionHandler = handler,
    )
}

/**
 * Only the text is clickable; the suffix sits outside the span.
 */
private fun link(text: String, suffix: String, onClick: () -> Unit) = SpannableString(text + suffix).apply {
    setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) = onClick()
    }, 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}
