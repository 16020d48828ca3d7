/*
 * Opens ActivityMain at once and finishes itself, so the splash screen leaves nothing on the back
 * stack.
 */
package galbetec.com.atmospherelullaby

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class ActivitySplashScreen : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        startActivity(Intent(this,ActivityMain::class.java))
        finish()

    }
}
