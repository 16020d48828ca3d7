package galbetec.com.atmospherelullaby.springylib

import android.view.View

import com.facebook.rebound.SimpleSpringListener
import com.facebook.rebound.Spring
import com.facebook.rebound.SpringConfig
import com.facebook.rebound.SpringSystem

enum class SpringAnimationType { TRANSLATEX, SCALEXY }

/**
 * The view takes startValue at once; after the delay a spring with the given origami tension and
 * friction carries it to endValue.
 */
class SpringyAnimator(private val tipo: SpringAnimationType, tension: Double, friction: Double,
                      private val startValue: Float, private val endValue: Float) {

    private val spring = springSystem.createSpring()
            .setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(tension, friction))
    private var delay = 0L

    fun setDelay(delay: Long) {
        this.delay = delay
    }

    fun startSpring(view: View) {
        aplicar(view, startValue)
        spring.setCurrentValue(startValue.toDouble()).addListener(object : SimpleSpringListener() {
            override fun onSpringUpdate(spring: Spring) = aplicar(view, spring.currentValue.toFloat())
        })
        view.postDelayed({ spring.endValue = endValue.toDouble() }, delay)
    }

    private fun aplicar(view: View, valor: Float) {
        when (tipo) {
            SpringAnimationType.TRANSLATEX -> view.translationX = valor
            SpringAnimationType.SCALEXY -> {
                view.scaleX = valor
                view.scaleY = valor
            }
        }
    }

    private companion object {
        /** One system drives every spring on the same frame loop. */
        val springSystem: SpringSystem = SpringSystem.create()
    }
}
