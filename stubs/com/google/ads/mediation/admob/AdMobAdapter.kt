// Stand-in for the AdMob mediation adapter (not served here): only the key of AdMob's network extras.
package com.google.ads.mediation.admob

class AdMobAdapter
