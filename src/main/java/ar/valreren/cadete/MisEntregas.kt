package ar.valreren.cadete

/** Cifras + lo entregado + lo que no se pudo entregar. */
data class MisEntregas(
    val hoy: Int,
    val semana: Int,
    val mes: Int,
    val salidasHoy: Int,
    val lista: List<Pair<String, String>>,
    val noPudo: List<Pair<String, String>> = emptyList(),
    val efectivo: Int = 0,
)
