/*
 * One route stop with its state, order, address, optional coordinates and flags, plus display
 * labels derived from name and address.
 */
package ar.valreren.cadete

/** Un envío/parada del reparto. */
data class Envio(
    val id: String,
    /** "va" = el activo actualmente; "paso" = ya pasado. */
    val estado: String,
    val orden: Int,
    val direccion: String,
    val indicaciones: String?,
    val notaPago: String?,
    val nombre: String?,
    val lat: Double?,
    val lng: Double?,
    val confiable: Boolean,
    val loTiene: String? = null,
    val volvio: Boolean = false,
    val codigo: Int? = null,
    val listo: Boolean = false,
) {
    /**
     * Puts the name before the address when present, otherwise the address alone.
     */
    val titulo get() = if (nombre != null) "$nombre · $direccion" else direccion
    /** "#N " con prefijo. Vacío si no hay código. */
    val numero get() = codigo?.let { "#$it " } ?: ""
    val quien get() = nombre ?: direccion
    /**
     * Gives "a" plus the name, or "en" plus the address.
     */
    val aQuien get() = nombre?.let { "a $it" } ?: "en $direccion"
}
