/*
 * Catalogue of known DATEX feeds, both Polish and both needing SOAP and a client certificate. The
 * events feed is the default, and forUrl maps a configured URL back to its entry.
 */
package com.dalvevel.data.traffic.datex

object DatexEndpoints {
    val POLAND_EVENTS = Entry(
        "PL", "Polska", "GDDKiA — zdarzenia drogowe",
        "https://kpd.gddkia.gov.pl/addiod/ws_v34/snapshotPull",
        requiresCertificate = true, soap = true,
        notes = "Rejestracja i certyfikat klienta: kpd.gddkia.gov.pl",
    )

    val POLAND_MANAGEMENT = Entry(
        "PL", "Polska", "GDDKiA — zarządzanie ruchem (zamknięcia)",
        "https://kpd.gddkia.gov.pl/datex/traffic-management/ws/snapshotPull",
        requiresCertificate = true, soap = true,
        notes = "Tu są zamknięcia dróg; wypadki w zbiorze zdarzeń",
    )

    val KNOWN: List<Entry> = listOf(POLAND_EVENTS, POLAND_MANAGEMENT)

    val DEFAULT = POLAND_EVENTS

    /**
     * Only the argument is trimmed and case is ignored, so a padded upper-case copy of a known URL
     * still matches; any URL not in KNOWN gives null.
     */
    fun forUrl(url: String): Entry? = KNOWN.firstOrNull { it.url.equals(url.trim(), ignoreCase = true) }

    /**
     * An entry assumes registration is needed unless told otherwise, but not a certificate or
     * SOAP.
     */
    data class Entry(
        val countryCode: String,
        val countryName: String,
        val label: String,
        val url: String,
        val requiresRegistration: Boolean = true,
        val requiresCertificate: Boolean = false,
        val soap: Boolean = false,
        val notes: String = "",
    )
}
