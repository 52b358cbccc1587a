package ar.valreren.cadete

// Un hallazgo ya calificado: el tema + su nota.
data class Hallazgo(val tema: Tema, val nota: Double)
