// Part of the GDPR dialog replacement (see ../GDPR.kt): what the location check found.
package com.michaelflisar.gdprdialog.helper

import com.michaelflisar.gdprdialog.GDPRLocation

class GDPRPreperationData(val location: GDPRLocation)
