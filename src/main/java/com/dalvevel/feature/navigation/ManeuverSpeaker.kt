package com.dalvevel.feature.navigation

import android.content.Context
import android.speech.tts.TextToSpeech
import com.dalvevel.core.model.Maneuver
import com.dalvevel.core.model.RoutingProfile
import java.util.Locale

/**
 * Navi-style voice guidance: announces upcoming maneuvers ("za 200 metrów") a
 * short while before the turn and then again at the maneuver, using the
 * system TTS engine.
 *
 * The two announcement distances are adaptive — a walker, a cyclist and a
 * driver need very different lead times, so thresholds depend on the active
 * [RoutingProfile]. The distance in the spoken text is rounded to a
 * human-looking step (a driver hears "za 200 metrów", not "za 213").
 *
 * [persona] decorates the announcements. [sayBanter] occasionally injects a
 * line from [VoicePersona.banter] as a separate utterance (never concatenated
 * onto a maneuver announcement), rate-limited by
 * [VoicePersona.banterIntervalMinutes].
 */
class ManeuverSpeaker(context: Context) {

    /**
     * [persona] is read on every announcement, so it may be set at any time,
     * including mid-navigation, and takes effect immediately.
     */
    @Volatile
    var persona: VoicePersona = VoicePersona()

    private var ready = false
    private var lastBanterAt = 0L

    private val announced = LinkedHashSet<String>()

    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        if (status == TextToSpeech.SUCCESS) {
            // ready is set before the language is chosen. It stays true even if both setLanguage
            // calls fail.
            ready = true
            val loc = ttsSafe { it.setLanguage(Locale("pl", "PL")) }
            if (loc == TextToSpeech.LANG_MISSING_DATA || loc == TextToSpeech.LANG_NOT_SUPPORTED) {
                // Falls back to the device locale when Polish voice data is missing or
                // unsupported.
                ttsSafe { it.setLanguage(Locale.getDefault()) }
            }
        }
    }

    /** Called on every position update while navigating. [profile] drives the thresholds. */
    fun onProgress(maneuver: Maneuver, distanceMeters: Double, profile: RoutingProfile = RoutingProfile.CAR) {
        if (!ready) return
        val (near, far, roundTo) = thresholdsFor(profile)
        // Keys are built from the maneuver's coordinates, so two maneuvers at the same point share
        // keys and only the first is announced. Keys stay in the set until reset().
        val farKey = "far:${maneuver.position.lat},${maneuver.position.lon}"
        val nearKey = "near:${maneuver.position.lat},${maneuver.position.lon}"
        // Each add() sits last in its branch, so a key is only used up when the distance range
        // matches. A maneuver first seen inside near never gets its early warning.
        when {
            // Early warning: between "far" and "near" lead distance.
            distanceMeters <= far && distanceMeters >= near && announced.add(farKey) ->
                speak(persona.decorate("Za ${roundDistance(distanceMeters, roundTo)} metrów ${spoken(maneuver, lowercaseVerb = true)}"))
            // Now: inside the near threshold.
            distanceMeters < near && announced.add(nearKey) ->
                speak(persona.decorate(spoken(maneuver, lowercaseVerb = false)))
        }
    }

    fun sayStarted(distanceMeters: Double, durationSeconds: Double, ascentMeters: Double = 0.0) {
        val text = buildString {
            append("Prowadzę. ${describeDistance(distanceMeters)}, ")
            append(describeDuration(durationSeconds))
            if (ascentMeters >= ASCENT_WORTH_SAYING_M) append(", ${Math.round(ascentMeters)} metrów podejścia")
        }
        speak(persona.decorateAlways(text))
    }

    /**
     * Occasionally speaks a persona line, only when the banter interval is
     * positive and at least [VoicePersona.banterIntervalMinutes] have passed
     * since the last one. Safe to call on every GPS tick: it never speaks
     * until the interval has elapsed, and the first call only arms the clock
     * instead of speaking immediately.
     */
    fun sayBanter(nowMillis: Long, profile: RoutingProfile, mountainous: Boolean) {
        // For example, 15 minutes gives 900_000 ms. Zero or negative turns banter off.
        val intervalMs = persona.banterIntervalMinutes.toLong() * 60_000L
        if (intervalMs <= 0L) return
        // Zero means "not armed yet", so the first call stores the time and stays silent.
        if (lastBanterAt == 0L) { lastBanterAt = nowMillis; return }
        if (nowMillis - lastBanterAt < intervalMs) return
        val line = persona.banter(profile, mountainous) ?: return
        // The clock only moves when a line is actually spoken, so a null from banter() is retried
        // on the next call.
        lastBanterAt = nowMillis
        speak(line)
    }

    fun sayOffRoute() = speak("Zjechałeś z trasy, przeliczam")

    fun sayRerouted() = speak("Przeliczono trasę")

    fun sayArrived() = speak(persona.decorateAlways("Cel znajduje się w pobliżu"))

    private fun speak(text: String) {
        if (!ready) return
        try {
            // QUEUE_FLUSH cuts off whatever is playing, so a banter line and a maneuver
            // announcement interrupt each other. Identical texts share an utterance id.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, text.hashCode().toString())
        } catch (e: Exception) {
        }
    }

    /** Lets all announcements fire again. */
    fun reset() {
        // Also re-arms the banter clock, so the next sayBanter call stays silent again.
        announced.clear()
        lastBanterAt = 0L
    }

    fun shutdown() {
        try {
            tts.shutdown()
        } catch (e: Exception) {
        }
    }

    /** Runs [block] on the TTS engine; -1 if it throws. */
    private fun ttsSafe(block: (TextToSpeech) -> Int): Int =
        try {
            block(tts)
        } catch (e: Exception) {
            -1
        }

    data class Thresholds(val near: Double, val far: Double, val roundTo: Int)

    companion object {

        /** A climb is only worth a TTS sentence if it's at least this much. */
        const val ASCENT_WORTH_SAYING_M = 50.0

        /** Marker between verb and street in maneuver instructions. */
        private const val NAME_SEPARATOR = " w: "

        fun spoken(maneuver: Maneuver, lowercaseVerb: Boolean): String {
            val full = maneuver.instruction
            // With no separator, the whole instruction is kept. The street comes only from
            // streetName.
            val verb = full.substringBefore(NAME_SEPARATOR)
                .let { v ->
                    if (lowercaseVerb && v.isNotEmpty()) v[0].lowercase() + v.substring(1) else v
                }
            val street = maneuver.streetName?.takeIf { it.isNotBlank() }
            return if (street != null) "$verb w $street" else verb
        }

        /** Rounds to a natural announcement step (never below one step). */
        fun roundDistance(meters: Double, step: Int): Int =
            (Math.round(meters / step).toInt() * step).coerceAtLeast(step)

        fun describeDistance(meters: Double): String = when {
            meters >= 10_000 -> "${Math.round(meters / 1_000)} kilometrów"
            meters >= 1_000 -> {
                // For example, 1234 m gives round(12.34)=12, then 1.2, spoken as "1,2 kilometra"
                // with a decimal comma.
                val km = Math.round(meters / 100) / 10.0
                "${km.toString().replace('.', ',')} kilometra"
            }
            else -> "${roundDistance(meters, 10)} metrów"
        }

        fun describeDuration(seconds: Double): String {
            // Anything under 90 s, including zero, is reported as 1 minute.
            val minutes = maxOf(1, Math.round(seconds / 60).toInt())
            if (minutes < 60) return "$minutes ${minuteWord(minutes)}"
            // Whole hours plus leftover minutes read far better than "180 minut".
            val h = minutes / 60
            // For example, 185 minutes gives "3 godziny i 5 minut".
            val m = minutes % 60
            val hourPart = "$h ${hourWord(h)}"
            return if (m == 0) hourPart else "$hourPart i $m ${minuteWord(m)}"
        }

        private fun minuteWord(n: Int): String = when {
            n == 1 -> "minuta"
            // Endings 2–4 take "minuty", except 12–14: 22 gives "minuty", 12 and 25 give "minut".
            n % 10 in 2..4 && n % 100 !in 12..14 -> "minuty"
            else -> "minut"
        }

        private fun hourWord(n: Int): String = when {
            n == 1 -> "godzina"
            n % 10 in 2..4 && n % 100 !in 12..14 -> "godziny"
            else -> "godzin"
        }

        /**
         * Lead-distance thresholds per vehicle class; the near threshold is
         * where an immediate maneuver is expected.
         */
        fun thresholdsFor(profile: RoutingProfile): Thresholds = when (profile) {
            // For example, a car hears "Za 300 metrów" from 350 m down to 40 m, then the bare
            // instruction below 40 m.
            RoutingProfile.WALK -> Thresholds(near = 10.0, far = 50.0, roundTo = 10)
            RoutingProfile.BICYCLE -> Thresholds(near = 20.0, far = 120.0, roundTo = 20)
            RoutingProfile.CAR -> Thresholds(near = 40.0, far = 350.0, roundTo = 50)
        }
    }
}
