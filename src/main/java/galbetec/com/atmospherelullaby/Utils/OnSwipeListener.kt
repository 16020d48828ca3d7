/*
 * Turns a view's touches into left or right swipe callbacks: onTouch feeds a gesture detector
 * whose fling handler calls the overridable hook for the direction.
 */
package galbetec.com.atmospherelullaby.Utils

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

private const val DISTANCIA = 100

/**
 * A horizontal fling calls onSwipeLeft (finger moving left) or onSwipeRight.
 */
open class OnSwipeListener(context: Context) : View.OnTouchListener {

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event keeps the rest of the gesture coming here.
        override fun onDown(e: MotionEvent) = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val distancia = e2.x - (e1 ?: return false).x
            // Rejects flings under DISTANCIA sideways or steeper than diagonal.
            if (Math.abs(distancia) < DISTANCIA || Math.abs(distancia) < Math.abs(e2.y - e1.y)) return false
            if (distancia < 0) onSwipeLeft() else onSwipeRight()
            return true
        }
    })

    override fun onTouch(v: View, event: MotionEvent) = detector.onTouchEvent(event)

    open fun onSwipeLeft() {}

    open fun onSwipeRight() {}
}
