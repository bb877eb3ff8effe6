/*
 * Contract for views that redraw themselves from a state passed to render.
 */
package tv.vhx.ui

interface StatefulView<S> {
    fun render(state: S)
}
