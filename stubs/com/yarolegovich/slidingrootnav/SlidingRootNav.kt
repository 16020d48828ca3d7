// Replacement for the SlidingRootNav library (not served here): the menu layout lies behind the
// activity's content, which slides aside and shrinks to show it, by call or by a horizontal drag.
package com.yarolegovich.slidingrootnav

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.RectF
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout

import com.yarolegovich.slidingrootnav.callback.DragStateListener

interface SlidingRootNav {
    val isMenuOpened: Boolean
    val isMenuClosed: Boolean
    fun openMenu(animated: Boolean)
    fun closeMenu(animated: Boolean)
    fun closeMenu()
}

class SlidingRootNavBuilder(private val activity: Activity) {

    private val layout = SlidingRootNavLayout(activity)
    private var menuLayout = 0
    private var opened = false

    fun addDragStateListener(listener: DragStateListener) = apply { layout.dragStateListeners += listener }
    fun withMenuLocked(locked: Boolean) = apply { layout.menuLocked = locked }
    fun withMenuOpened(opened: Boolean) = apply { this.opened = opened }
    fun withContentClickableWhenMenuOpened(clickable: Boolean) = apply { layout.contentClickable = clickable }
    /** The menu's state is not kept across a restart: it starts as withMenuOpened says. */
    fun withSavedState(state: Bundle?) = this
    fun withMenuLayout(menuLayout: Int) = apply { this.menuLayout = menuLayout }
    fun withRootViewScale(scale: Float) = apply { layout.rootViewScale = scale }
    fun withRootViewElevation(dp: Int) = apply { layout.rootViewElevation = dp * activity.resources.displayMetrics.density }

    fun inject(): SlidingRootNav {
        val parent = activity.findViewById<ViewGroup>(android.R.id.content)
        layout.content = parent.getChildAt(0)
        parent.removeView(layout.content)
        LayoutInflater.from(activity).inflate(menuLayout, layout)
        layout.addView(layout.content)
        parent.addView(layout)
        if (opened) layout.openMenu(false)
        return layout
    }
}

class SlidingRootNavLayout(activity: Activity) : FrameLayout(activity), SlidingRootNav {

    val dragStateListeners = mutableListOf<DragStateListener>()
    var menuLocked = false
    var contentClickable = true
    var rootViewScale = 1f
    var rootViewElevation = 0f
    lateinit var content: View

    /**
     * The slide distance is fixed at 180dp here, whereas the library's builder lets
     * withDragDistance change it. 180dp is only its default.
     */
    private val maxDrag = 180 * resources.displayMetrics.density
    private val slop = ViewConfiguration.get(activity).scaledTouchSlop
    private var progress = 0f
    private var opened = false
    private var animator: ValueAnimator? = null
    private var downX = 0f
    private var downProgress = 0f
    private var dragging = false
    private var downOnContent = false
    private var closeOnUp = false

    override val isMenuOpened get() = opened
    override val isMenuClosed get() = !opened

    override fun openMenu(animated: Boolean) = move(true, animated)
    override fun closeMenu(animated: Boolean) = move(false, animated)
    override fun closeMenu() = closeMenu(true)

    private fun move(open: Boolean, animated: Boolean) {
        opened = open
        animator?.cancel()
        if (!animated) return setProgress(if (open) 1f else 0f)
        animator = ValueAnimator.ofFloat(progress, if (open) 1f else 0f).setDuration(200).apply {
            addUpdateListener { setProgress(it.animatedValue as Float) }
            start()
        }
    }

    private fun setProgress(value: Float) {
        progress = value
        // Content only ever moves right (positive translationX), so the menu always opens from the
        // left. The library offers withGravity to choose either side.
        content.translationX = maxDrag * value
        content.scaleX = 1 - (1 - rootViewScale) * value
        content.scaleY = content.scaleX
        ViewCompat.setElevation(content, rootViewElevation * value)
    }

    private fun onContent(ev: MotionEvent): Boolean {
        val bounds = RectF(0f, 0f, content.width.toFloat(), content.height.toFloat())
        content.matrix.mapRect(bounds)
        bounds.offset(content.left.toFloat(), content.top.toFloat())
        return bounds.contains(ev.x, ev.y)
    }

    /** Drags start on the content; while it is not clickable under the open menu, a tap on it closes the menu. */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (menuLocked) return false
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = ev.x
            downProgress = progress
            dragging = false
            downOnContent = onContent(ev)
            closeOnUp = opened && !contentClickable && downOnContent
            return closeOnUp
        }
        return downOnContent && ev.actionMasked == MotionEvent.ACTION_MOVE && Math.abs(ev.x - downX) > slop
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (menuLocked || !downOnContent) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> if (dragging || Math.abs(ev.x - downX) > slop) {
                if (!dragging) dragStateListeners.forEach { it.onDragStart() }
                dragging = true
                setProgress((downProgress + (ev.x - downX) / maxDrag).coerceIn(0f, 1f))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging || closeOnUp) {
                move(dragging && progress > 0.5f, true)
                dragStateListeners.forEach { it.onDragEnd(opened) }
                dragging = false
            }
        }
        return true
    }
}
