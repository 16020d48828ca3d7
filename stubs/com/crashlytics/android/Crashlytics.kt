// Stand-in for the Crashlytics kit (not served here): see io.fabric.sdk.android.Fabric.
package com.crashlytics.android

class Crashlytics
