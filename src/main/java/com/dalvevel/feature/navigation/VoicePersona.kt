package com.dalvevel.feature.navigation

import com.dalvevel.core.common.Vocative
import com.dalvevel.core.model.RoutingProfile
import kotlin.random.Random

/**
 * Pacing and personality for the guide voice:
 *
 *  * the optional [salutation] (the user's preferred vocative — "Jaśnie Panie" or their name in
 *    the vocative case) can be put in front of a prompt; and
 *  * rare small talk ([banter]) drawn from a pack that fits the routing profile.
 */
class VoicePersona(
    private val address: VoiceAddress = VoiceAddress.NONE,
    rawName: String = "",
    val banterIntervalMinutes: Int = 0,
    private val random: Random = Random.Default,
) {
    /**
     * Computed once at construction. The salutation is therefore fixed for this object's lifetime,
     * and changing the name needs a new VoicePersona.
     */
    private val vocativeName: String = Vocative.of(rawName)

    /** The opening salutation, or null when address is off / no name is set. */
    val salutation: String? =
        when (address) {
            // Read once into a val, so decorate and decorateAlways both see the same value, with
            // no per-call branching on address.
            VoiceAddress.NONE -> null
            VoiceAddress.FORMAL -> FORMAL
            // A blank vocative becomes null, so NAME with no usable name behaves exactly like
            // NONE. Without this, prompts would start with a bare ", ".
            VoiceAddress.NAME -> vocativeName.ifBlank { null }
        }

    /**
     * Maybe wraps [text] as a salutation line — "Andrzeju, <text>" — per a per-prompt coin-flip, so
     * roughly every other prompt gets it instead of each one.
     * Returns [text] unchanged otherwise, and always when address is off.
     */
    fun decorate(text: String): String {
        val hi = salutation
        // Short-circuit order matters: when address is off, the coin is never flipped, so a seeded
        // Random yields the same later draws whether or not salutations are enabled. nextDouble()
        // is in [0, 1), so ">= 0.5" skips about half of the prompts. For example, 0.49 adds the
        // salutation and 0.5 does not.
        if (hi == null || random.nextDouble() >= SALUTATION_CHANCE) return text
        // "Jaśnie Panie, skręć…" — lower-case the lead so it reads as continuation.
        val body = text.replaceFirstChar { it.lowercase() }
        return "$hi, $body"
    }

    /**
     * Always prefixes the salutation. Returns [text] unchanged when address is off.
     */
    fun decorateAlways(text: String): String {
        // Unlike decorate, this never touches random, so forced salutations do not disturb the
        // sequence of coin-flips.
        val hi = salutation ?: return text
        return "$hi, ${text.replaceFirstChar { it.lowercase() }}"
    }

    /**
     * A random small-talk line, or null when it's disabled ([banterIntervalMinutes] <= 0). The
     * line is drawn from a flavor pack that fits the [profile] and, for foot, whether the route is
     * mountainous ([mountainous]).
     */
    fun banter(
        profile: RoutingProfile,
        mountainous: Boolean,
    ): String? {
        // Only the sign of the interval matters here. The caller decides timing, and any positive
        // value just enables the draw.
        if (banterIntervalMinutes <= 0) return null
        val pack = packFor(profile, mountainous)
        // nextInt(size) returns an index in [0, size) and throws on an empty list, so every pack
        // must keep at least one line. This shares the same Random as decorate, so each banter
        // draw shifts the coin-flips that later prompts get.
        return pack[random.nextInt(pack.size)]
    }

    /**
     * The pack lists are built once, when the class is first used, and every persona shares them.
     * Their sizes can differ freely because banter draws by each list's own size.
     */
    companion object {
        /** Chance a prompt passed to [decorate] carries the salutation — "every other" on average. */
        const val SALUTATION_CHANCE = 0.5

        /** Fixed honorific for [VoiceAddress.FORMAL]. */
        private const val FORMAL = "Jaśnie Panie"

        /** Climb, in metres, above which a foot route counts as mountainous. */
        const val MOUNTAIN_ASCENT_M = 300.0

        /** Picks the banter flavor pack for [profile]; foot splits on [mountainous]. */
        fun packFor(
            profile: RoutingProfile,
            mountainous: Boolean,
        ): List<String> =
            when (profile) {
                // The when is exhaustive over RoutingProfile, so a new profile will not compile
                // until it is given a pack. Only WALK looks at mountainous; the other profiles
                // ignore it.
                RoutingProfile.WALK -> if (mountainous) TRAIL_BANTER else LOWLAND_BANTER
                RoutingProfile.BICYCLE -> BICYCLE_BANTER
                RoutingProfile.CAR -> CAR_BANTER
            }

        // --- Small-talk pools (Polish). ---

        /** Mountain / trail lines for mountainous foot routes. */
        val TRAIL_BANTER =
            listOf(
                "Uważaj, gdzie idziesz",
                "Patrz pod nogi, nie w telefon",
                "Uważaj na niedźwiedzie",
                "Kamień, kamień, korzeń",
                "Ładnie tu, prawda?",
                "Oddychaj, to nie wyścig",
                "Napij się wody",
                "Nie zapomnij o kanapce",
                "Góry nie uciekną",
                "Jeszcze kawałek",
                "Ten podjazd sam się nie pokona",
                "Krok po kroku",
                "Rozejrzyj się, warto",
                "Podobno widok z góry wynagradza",
                "Sznurówki związane?",
                "Czapka na głowie?",
                "Słońce mocniej grzeje wyżej",
                "Zrób zdjęcie, potem nie wrócisz",
                "Nie skracaj przez zbocze",
                "Trzymaj się szlaku",
                "Znaki są na drzewach, nie w telefonie",
                "Świstak gdzieś tu jest",
                "Kozica patrzy z góry",
                "Mgła lubi zaskakiwać",
                "Sprawdź pogodę, zanim wejdziesz wyżej",
                "Zejście też trzeba mieć w planie",
                "Latarka w plecaku?",
                "Ktoś wie, gdzie jesteś?",
                "Bateria w telefonie to nie zabawka",
                "Powoli, ale do przodu",
                "Ten kamień był tu przed tobą",
                "Nogi podziękują na dole",
                "Jeszcze jeden zakręt",
                "Serpentyny mają sens",
                "Nie ścigaj się z tym w kolorowej kurtce",
                "Woda w potoku bywa zimna",
                "Most może być śliski",
                "Korzenie po deszczu zdradzają",
                "Kije to nie wstyd",
                "Odpocznij, zanim będziesz musiał",
                "Do schroniska coraz bliżej",
                "Herbata na szczycie smakuje lepiej",
                "Śmieci zabierz ze sobą",
                "Cisza też jest atrakcją",
                "Nie karm zwierząt",
                "Jagody dla niedźwiedzi, nie dla ciebie",
                "Szanuj to miejsce",
                "Zdjęcie z góry wyjdzie lepiej",
                "Wiatr na grani bywa uparty",
                "Grzmot to sygnał do odwrotu",
                "Idziesz dobrze",
            )

        /** Lighter lines for foot routes that aren't mountainous. */
        val LOWLAND_BANTER =
            listOf(
                "Idziesz i idziesz, ładnie",
                "Płasko, czyli przyjemnie",
                "Tu się nie zgubisz",
                "Rozprostuj plecy",
                "Krok dłuższy, będzie szybciej",
                "Ładna pogoda na spacer",
                "Podnieś wzrok znad telefonu",
                "Ktoś tu ma niezły rytm",
                "Za rogiem pewnie coś ciekawego",
                "Miasto wygląda lepiej pieszo",
                "Zerknij na fasady, nie tylko na chodnik",
                "Kałuża po prawej, teoretycznie",
                "Chodnik się nie skończy",
                "Jeszcze parę kroków",
                "Nogi w porządku?",
                "Może kawa po drodze",
                "Ławka to nie porażka",
                "Idziesz szybciej niż korek obok",
                "Piesi zawsze docierają",
                "Skrót przez park zawsze kusi",
                "Gołębie ustąpią, spokojnie",
                "Ten kierunek jest dobry",
                "Prosto, czyli najprościej",
                "Zdjęcie tej uliczki? Może warto",
                "Dobrze się idzie, prawda?",
                "Latarnie już świecą albo zaraz zaczną",
                "Rower cię wyprzedzi, nie przejmuj się",
                "Cel bliżej niż na starcie",
                "Spacer to też trening",
                "Prawie na miejscu",
            )

        /** Road/driving lines for car routes. */
        val CAR_BANTER =
            listOf(
                "Ręce na kierownicy",
                "Odległość to twój przyjaciel",
                "Nie spiesz się, dojedziesz",
                "Kierunkowskaz to nie ozdoba",
                "Lusterka co jakiś czas",
                "Fotel wygodny? To dobrze",
                "Muzyka ciszej przy manewrach",
                "Telefon może poczekać",
                "Postój co dwie godziny się opłaca",
                "Kawa na stacji bywa niezła",
                "Bak pełny? Warto sprawdzić",
                "Płyn do spryskiwaczy zawsze się kończy",
                "Ciśnienie w oponach lubi kontrolę",
                "Pas zapięty, zakładam",
                "Światła włączone",
                "Ktoś z tyłu też chce dojechać",
                "Zostaw miejsce na zmianę pasa",
                "Ten pas jest równie dobry",
                "Korek się rozjedzie",
                "Objazd to nie porażka",
                "Nawigacja to sugestia, znaki to obowiązek",
                "Znaki mają pierwszeństwo przede mną",
                "Rondo to tylko rondo",
                "Wyjazd zaraz po tym następnym",
                "Krajobraz też się liczy",
                "Pasażer może podać wodę",
                "Prędkość to nie wyścig",
                "Deszcz wydłuża drogę hamowania",
                "Jedziesz spokojnie, dobrze",
                "Do celu coraz bliżej",
            )

        /** Cyclist-flavored lines for bicycle routes. */
        val BICYCLE_BANTER =
            listOf(
                "Kask na głowie?",
                "Łańcuch cichy, czyli dobrze",
                "Niższy bieg pod górę",
                "Wyższy bieg z górki",
                "Kadencja, nie siła",
                "Woda w bidonie",
                "Wiatr kiedyś się odwróci",
                "Podjazd się skończy",
                "Zjazd to nagroda",
                "Uważaj na krawężnik",
                "Szyny lubią koła, niestety",
                "Ręka przed skrętem",
                "Światełko z tyłu bywa ważne",
                "Ciśnienie w oponach robi różnicę",
                "Ta ścieżka jest twoja",
                "Piesi mają pierwszeństwo",
                "Dzwonek to grzeczność",
                "Jeszcze jeden kilometr",
                "Nogi kręcą, głowa odpoczywa",
                "Rower zawsze wygrywa w mieście",
                "Kanapka po drodze się przyda",
                "Siodełko na dobrej wysokości?",
                "Hamuj obydwoma",
                "Mokre liście są śliskie",
                "Zerknij za siebie przed zmianą toru",
                "Dobre tempo",
                "Jedziesz równo",
                "Ten podjazd był tego wart",
                "Zjazd zasłużony",
                "Prawie na miejscu",
            )
    }
}
