package galbetec.com.atmospherelullaby.Utils

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/**
 * A TextView that shows its text in the Lobster font of the assets.
 */
class LobsterTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        typeface = Typeface.createFromAsset(context.assets, "lobster.otf")
    }
}
