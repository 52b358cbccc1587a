package ar.valreren.cadete

// Qué hay en el servidor comparado con este celular.
enum class HayVersion { NADA, NUEVA, OBLIGATORIA }
