/*
 * Shows a fragment's view either full width or as a centered panel over a dimmed backdrop. A
 * subclass passes its inflated view to createModalContainer, which wraps it in a FrameLayout,
 * keeps that wrapper and styles it. Setting useModalLayout styles the wrapper again, which
 * switches the backdrop colour and the child's width. Taps on the backdrop go to
 * onDimBackgroundPressed.
 */
package tv.vhx

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import tv.vhx.util.Device

abstract class ModalBaseFragment : Fragment() {
    private var modalContainer: FrameLayout? = null
    val homeActivity: VimeoOttPlayerActivity? get() = activity as? VimeoOttPlayerActivity
    val modalWidth: Int get() = VHXApplication.res.getDimensionPixelSize(R.dimen.modal_width)
    var useModalLayout: Boolean = Device.isTablet()
        set(value) {
            field = value
            applyModalLayout()
        }

    open fun onDimBackgroundPressed() {}

    open fun onBackPressed(): Boolean = false

    fun <T : View> findViewById(id: Int): T? = view?.findViewById(id)

    fun createModalContainer(inflater: LayoutInflater, view: View, container: ViewGroup?): View =
        FrameLayout(inflater.context).also {
            // A clickable content view takes its own taps, so they do not fall through to the
            // wrapper's backdrop listener.
            view.isClickable = true
            it.addView(view)
            it.setOnClickListener { onDimBackgroundPressed() }
            modalContainer = it
            applyModalLayout()
        }

    private fun applyModalLayout() {
        // Before createModalContainer has run there is no wrapper, so setting useModalLayout early
        // only stores the flag.
        val container = modalContainer ?: return
        container.setBackgroundResource(if (useModalLayout) R.color.dim_background else android.R.color.transparent)
        container.getChildAt(0).layoutParams = FrameLayout.LayoutParams(
            if (useModalLayout) modalWidth else ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER
        )
    }
}
