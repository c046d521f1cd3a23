/*
 * Holds a pro requirement's name and analytics feature, printed under a ChuteProRequirement label.
 */
package app.license

data class ProRequirement(
    val name: String,
    val analyticsFeature: String
) {
    override fun toString(): String =
        "ChuteProRequirement(name=" + name + ", analyticsFeature=" + analyticsFeature + ")"
}
