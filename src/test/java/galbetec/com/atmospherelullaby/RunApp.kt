/*
 * Follows the app from the manifest's launcher activity to the main screen, drains the looper,
 * then walks the view tree depth first, printing each visible view's class, id name and text
 * indented by depth, and then any dialog that is showing.
 */
package galbetec.com.atmospherelullaby

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start, with Robolectric as its Android host (`mvn test -Dtest=RunApp`): the manifest's
 * launcher opens, the splash is followed to the main screen, and what shows is printed.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(launcher.component!!.className) as Class<Activity>, launcher).setup()
        // The intent the launcher started is passed to the main screen, so its extras arrive as in
        // a real start.
        val main = Robolectric.buildActivity(ActivityMain::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("== " + main.javaClass.simpleName)
        print(main.window.decorView, "")
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("== dialog")
            print(it.window!!.decorView, "")
        }
    }

    private fun print(view: View, indent: String) {
        // An invisible view is skipped along with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Only positive ids have a resource name to look up; other views print an empty name.
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        println(indent + view.javaClass.simpleName + " " + id + ((view as? TextView)?.text?.let { " \"$it\"" } ?: ""))
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
