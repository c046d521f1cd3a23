package app.extras

/**
 * Extras holder that starts with a copy of the entries of [initialExtras].
 */
class ExtrasCopy(initialExtras: ExtrasHolder = DNSRecordCallback) : ExtrasHolder() {
    /**
     * Entries are copied once here; later changes to initialExtras don't show up in this holder.
     */
    init {
        this.extras.putAll(initialExtras.extras)
    }

}
