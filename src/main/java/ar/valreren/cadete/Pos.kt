package ar.valreren.cadete

/** Una posición ya medida. */
data class Pos(val lat: Double, val lng: Double, val precision: Float, val ms: Long)
