package app.convert

/** A failed conversion, carrying the reported errors. */
class ImportException(val errors: List<String>) : Exception(errors.joinToString("\n"))
