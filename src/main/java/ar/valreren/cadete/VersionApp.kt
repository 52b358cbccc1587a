/*
 * Immutable value holding version fields; absent values default to zero or null.
 */
package ar.valreren.cadete

data class VersionApp(
    val ultima: Int = 0,
    val minima: Int = 0,
    val link: String? = null,
    val huella: String? = null,
    val peso: Long? = null,
    val notas: String? = null
)
