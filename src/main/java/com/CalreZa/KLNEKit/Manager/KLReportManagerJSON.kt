package com.CalreZa.KLNEKit.Manager

/** Serializes values to JSON via the bundled Gson. */
internal object KLReportManagerJSON {
    /**
     * Created once, on first use of this object, and shared by every toJson call.
     */
    private val gson = com.google.gson.Gson()
    fun toJson(value: Any?): String = gson.toJson(value)
}
