/*
 * Shows a dialog titled with the app name whose message fills the installed package's version name
 * into the about text, with one OK button.
 */
package galbetec.com.atmospherelullaby.Utils

import android.app.Activity
import android.support.v7.app.AlertDialog

import galbetec.com.atmospherelullaby.R

object AcercaDe {

    fun mostrar(activity: Activity) {
        val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        AlertDialog.Builder(activity).setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.acerca_texto, version))
                .setPositiveButton(android.R.string.ok, null).show()
    }
}
