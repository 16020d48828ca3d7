/*
 * Lists nine lullabies, each pairing an order number with a drawable, a raw audio resource and a
 * color resource; ActivityMain passes the chosen constant to the player as the "nana" extra.
 */
package galbetec.com.atmospherelullaby

// Enumerado donde añadiremos las imagenes y canciones de las nanas

enum class Nanas (var orden: Int, var imagen: Int, var cancion: Int, var color: Int) {

    /**
     * orden runs from 0 to 8 in declaration order, matching ordinal; a new entry keeps this only
     * if it is added at the end with the next number.
     */
    SOL (0, R.drawable.sol, R.raw.rockabyebaby, R.color.colorPrimaryDark),
    MERCURIO (1, R.drawable.mercurio2, R.raw.brahms, R.color.mercurio),
    VENUS (2, R.drawable.venus, R.raw.pachelbel, R.color.venus),
    TIERRA (3, R.drawable.tierra2, R.raw.twinkletwinkle, R.color.tierra),
    MARTE (4, R.drawable.marte, R.raw.alltheprettyhorses, R.color.marte),
    JUPITER (5, R.drawable.jupiter2, R.raw.clairedelune, R.color.jupiter),
    SATURNO (6, R.drawable.saturno, R.raw.gymnopedie, R.color.saturno),
    URANO (7, R.drawable.urano2, R.raw.mozartsonata, R.color.urano),
    NEPTUNO (8, R.drawable.neptuno, R.raw.waltz,R.color.neptuno)

}
