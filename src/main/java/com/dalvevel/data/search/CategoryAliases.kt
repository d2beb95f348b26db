/*
 * Resolves words and phrases naming a kind of place to subcategory or category values, using two
 * lookup tables built once when the object is first used. Each alias goes through
 * TextNormalizer.normalize when it is stored. The match functions look up the phrase exactly as
 * given, without normalizing it, so callers must normalize with TextNormalizer before looking up.
 * The two tables are independent, so a phrase can hit both and the caller decides which one wins.
 */
package com.dalvevel.data.search

import com.dalvevel.core.common.TextNormalizer
import com.dalvevel.core.model.WhereCategory
import com.dalvevel.core.model.WhereSubcategory

/**
 * Synonyms → category / subcategory, multilingual. These are the terms a user says about
 * *what* they want ("restaurant", "restauracja", "ristorante") — they are NOT actual place
 * names, so they must resolve to a type filter rather than a name search.
 *
 * Keys are TextNormalizer-normalized.
 */
object CategoryAliases {

    /** Specific subcategories. */
    private val subcategoryAliases: Map<String, WhereSubcategory> = buildMap {
        // The local helper stores every alias under its normalized form. If two aliases normalize
        // to the same key, the later call overwrites the earlier one, so the order of these calls
        // matters.
        fun s(sub: WhereSubcategory, vararg aliases: String) =
            aliases.forEach { put(TextNormalizer.normalize(it), sub) }

        // Food & drink
        s(WhereSubcategory.RESTAURANT, "restauracja", "restauracje", "restaurant", "ristorante", "restaurante")
        s(WhereSubcategory.CAFE, "kawiarnia", "kawiarnie", "cafe", "kawa", "coffee")
        // Multi-word aliases such as "fast food" match only when the caller looks up the whole
        // phrase, not its single tokens.
        s(WhereSubcategory.FAST_FOOD, "fast food", "fastfood")
        s(WhereSubcategory.BAKERY, "piekarnia", "bakery")
        s(WhereSubcategory.ICE_CREAM, "lody", "lodziarnia", "ice cream", "gelato")
        // Accommodation
        s(WhereSubcategory.HOTEL, "hotel", "hotele", "hotels")
        s(WhereSubcategory.HOSTEL, "hostel", "hostele")
        s(WhereSubcategory.MOTEL, "motel", "motele")
        s(WhereSubcategory.GUEST_HOUSE, "pensjonat", "pensjonaty", "guest house")
        s(WhereSubcategory.APARTMENT, "apartament", "apartamenty", "apartment")
        // The key "pole namiotowe" stays a single two-word key, so the token "pole" alone resolves
        // to nothing.
        s(WhereSubcategory.CAMP_SITE, "kemping", "camping", "pole namiotowe")
        // Tourism & heritage
        s(WhereSubcategory.MUSEUM, "muzeum", "muzea", "museum", "museo")
        // "atrakcje" is also a TOURISM alias in the category table, so that word matches in both
        // lookups.
        s(WhereSubcategory.ATTRACTION, "atrakcja", "atrakcje", "attraction")
        s(WhereSubcategory.VIEWPOINT, "punkt widokowy", "viewpoint")
        s(WhereSubcategory.GALLERY, "galeria sztuki", "gallery")
        s(WhereSubcategory.ZOO, "zoo")
        s(WhereSubcategory.CASTLE, "zamek", "zamki", "castle")
        s(WhereSubcategory.MONUMENT, "pomnik", "pomniki", "monument")
        s(WhereSubcategory.RUINS, "ruiny", "ruins")
        // Transport
        s(WhereSubcategory.RAILWAY_STATION, "dworzec", "dworzec kolejowy", "stacja kolejowa", "railway station", "train station")
        // "przystanek" alone means a bus stop. Only the full phrase "przystanek tramwajowy"
        // resolves to a tram stop.
        s(WhereSubcategory.BUS_STOP, "przystanek", "przystanek autobusowy", "bus stop")
        s(WhereSubcategory.TRAM_STOP, "przystanek tramwajowy", "tram stop")
        // "metro" maps to a subway station, not to transport as a whole.
        s(WhereSubcategory.SUBWAY_STATION, "metro", "stacja metra", "subway")
        s(WhereSubcategory.AIRPORT, "lotnisko", "airport")
        s(WhereSubcategory.FERRY_TERMINAL, "prom", "terminal promowy", "ferry")
        s(WhereSubcategory.TAXI, "taxi", "taksowka", "postoj taxi")
        s(WhereSubcategory.PARKING, "parking", "parkingi")
        // Car
        s(WhereSubcategory.FUEL, "stacja paliw", "stacja benzynowa", "paliwo", "fuel", "gas station", "petrol station")
        s(WhereSubcategory.CHARGING_STATION, "ladowarka", "ladowarki", "stacja ladowania", "charging station")
        s(WhereSubcategory.CAR_WASH, "myjnia", "car wash")
        s(WhereSubcategory.CAR_REPAIR, "warsztat", "mechanik", "car repair")
        // Services / health / shop
        s(WhereSubcategory.POST_OFFICE, "poczta", "post office")
        s(WhereSubcategory.BANK, "bank", "banki")
        s(WhereSubcategory.ATM, "bankomat", "bankomaty", "atm")
        s(WhereSubcategory.POLICE, "policja", "komisariat", "police")
        s(WhereSubcategory.FIRE_STATION, "straz pozarna", "fire station")
        s(WhereSubcategory.HOSPITAL, "szpital", "szpitale", "hospital")
        s(WhereSubcategory.PHARMACY, "apteka", "apteki", "pharmacy")
        s(WhereSubcategory.CLINIC, "przychodnia", "klinika", "clinic")
        s(WhereSubcategory.DENTIST, "dentysta", "stomatolog", "dentist")
        s(WhereSubcategory.DOCTORS, "lekarz", "doctors")
        // "market" alone gives SUPERMARKET, while "market budowlany" in the HARDWARE line is a
        // different key, so the result depends on whether the caller tries the longer phrase.
        s(WhereSubcategory.SUPERMARKET, "supermarket", "supermarkety", "market")
        s(WhereSubcategory.CONVENIENCE, "sklep spozywczy", "zabka", "convenience")
        s(WhereSubcategory.MALL, "galeria handlowa", "centrum handlowe", "mall", "shopping centre")
        s(WhereSubcategory.CLOTHES, "odziez", "ubrania", "clothes")
        s(WhereSubcategory.ELECTRONICS, "elektronika", "electronics")
        s(WhereSubcategory.HARDWARE, "narzedzia", "market budowlany", "hardware")
        // Leisure
        s(WhereSubcategory.PARK, "park", "parki")
        s(WhereSubcategory.PLAYGROUND, "plac zabaw", "playground")
        s(WhereSubcategory.SWIMMING_POOL, "basen", "swimming pool")
        s(WhereSubcategory.STADIUM, "stadion", "stadium")
        // "plaza" is stored as written and, once normalized, resolves only to BEACH.
        s(WhereSubcategory.BEACH, "plaza", "beach")
    }

    /** Broad categories. */
    private val categoryAliases: Map<String, WhereCategory> = buildMap {
        // Same pattern as the subcategory helper, but for broad categories. Later duplicates
        // overwrite earlier ones.
        fun c(cat: WhereCategory, vararg aliases: String) =
            aliases.forEach { put(TextNormalizer.normalize(it), cat) }
        c(WhereCategory.FOOD, "jedzenie", "food", "gastronomia")
        c(WhereCategory.ACCOMMODATION, "nocleg", "noclegi", "accommodation", "spanie")
        // "atrakcje" here duplicates the ATTRACTION alias above, so whichever table a caller
        // checks first decides the result.
        c(WhereCategory.TOURISM, "turystyka", "atrakcje", "tourism")
        c(WhereCategory.HERITAGE, "zabytek", "zabytki", "heritage", "historia")
        c(WhereCategory.TRANSPORT, "transport", "komunikacja")
        // "auto" and "car" give the broad CAR category, while specific car terms such as "myjnia"
        // resolve only through the subcategory table.
        c(WhereCategory.CAR, "samochod", "auto", "car")
        c(WhereCategory.SERVICES, "uslugi", "services")
        c(WhereCategory.HEALTH, "zdrowie", "health")
        c(WhereCategory.SHOPPING, "zakupy", "sklep", "sklepy", "shopping")
        // The table ends here. Any word not listed in either table makes both match functions
        // return null.
        c(WhereCategory.LEISURE, "rekreacja", "wypoczynek", "leisure")
    }

    /** Resolves a normalized token/phrase to a subcategory, or null. */
    fun matchSubcategory(phrase: String): WhereSubcategory? = subcategoryAliases[phrase]

    /** Resolves a normalized token/phrase to a category, or null. */
    fun matchCategory(phrase: String): WhereCategory? = categoryAliases[phrase]
}
