package galbetec.com.atmospherelullaby.Utils

/**
 * Premium (no ads) is set at each start by the billing check, and by the purchase of SKU_ANUNCIOS.
 */
object PremiumConfig {
    const val SKU_ANUNCIOS = "galbetec.com.atmospherelullaby.sin_anuncios"

    private var esPremium = false
    val premium get() = esPremium

    fun setPremium(premium: Boolean) {
        esPremium = premium
    }
}
