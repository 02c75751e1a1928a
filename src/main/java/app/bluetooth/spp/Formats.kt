/*
 * Shared regular expressions: one for colon-separated upper-case addresses, and two for a service
 * UUID in full or short form.
 */
package app.bluetooth.spp

/** A Bluetooth address in the normalized upper-case form, e.g. AA:BB:CC:DD:EE:FF. */
object AddressFormat {
    /**
     * Only upper-case hex matches, so a lower-case address must be upper-cased first.
     */
    @JvmField
    val pattern = Regex("[0-9A-F]{2}(:[0-9A-F]{2}){5}")
}

/** Service UUIDs: the 128-bit form, or a short form of 4 or 8 hex digits (group 1). */
object UuidFormat {
    @JvmField
    val canonical = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

    @JvmField
    val shortForm = Regex("([0-9a-fA-F]{4}|[0-9a-fA-F]{8})")
}
