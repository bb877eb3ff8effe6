package tv.vhx.extension

import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment

fun Any.debugLog(message: String) {
    Log.d(javaClass.simpleName, message)
}

val Fragment.isInPictureInPictureMode: Boolean get() = activity?.isInPictureInPictureMode == true

fun View.onClick(action: () -> Unit) = setOnClickListener { action() }

/** Runs action on a click, ignoring clicks that come within throttleMillis of the last one taken. */
fun View.onClick(throttleMillis: Long, action: () -> Unit) {
    // Each call keeps its own last click time, so every view throttles on its own. Starting at
    // zero lets the first click through.
    var lastClick = 0L
    setOnClickListener {
        val now = System.currentTimeMillis()
        if (now - lastClick >= throttleMillis) {
            lastClick = now
            action()
        }
    }
}

fun View.setMargins(left: Int, top: Int, right: Int, bottom: Int) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        it.setMargins(left, top, right, bottom)
        layoutParams = it
    }
}

/** Keeps the view clear of a display cutout by padding it with the cutout's insets. */
fun View.setViewCutoutInsetListener() {
    // Padding is read once, before any insets arrive, so each inset pass adds the cutout to the
    // original padding instead of stacking on top of the last one.
    val start = paddingLeft
    val top = paddingTop
    val end = paddingRight
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        // Bottom padding is left as it is.
        view.updatePadding(start + cutout.left, top + cutout.top, end + cutout.right)
        insets
    }
}

/**
 * The lookup runs on first access from a single thread, and its result is kept, null included,
 * when no child has the id.
 */
fun <T : View> View.lazyBind(id: Int): Lazy<T?> = lazy(LazyThreadSafetyMode.NONE) { findViewById<T>(id) }
