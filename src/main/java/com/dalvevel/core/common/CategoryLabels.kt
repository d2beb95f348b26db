/*
 * Turns place-kind, category and subcategory values into fixed Polish display strings. Each of the
 * three functions is a single when expression over its type with no else branch, so the compiler
 * demands a label for every value and a newly added constant fails the build until it gets one.
 * The object holds no state, so the functions are pure lookups that can be called in any order.
 * The labels are hard-coded rather than read from Android resources, so they do not change with
 * the device locale.
 */
package com.dalvevel.core.common

import com.dalvevel.core.model.PlaceKind
import com.dalvevel.core.model.WhereCategory
import com.dalvevel.core.model.WhereSubcategory

object CategoryLabels {
    /**
     * Maps a settlement kind to its label; two kinds fold into one string, so the label cannot be
     * mapped back to a single kind.
     */
    fun placeKindLabel(kind: PlaceKind): String =
        when (kind) {
            PlaceKind.CITY -> "Miasto"
            PlaceKind.TOWN -> "Miasteczko"
            PlaceKind.VILLAGE -> "Wieś"
            PlaceKind.HAMLET -> "Osada"
            PlaceKind.SUBURB -> "Dzielnica"
            PlaceKind.NEIGHBOURHOOD -> "Osiedle"
            // LOCALITY and UNKNOWN share the generic label, so an unrecognised kind still shows a
            // readable name.
            PlaceKind.LOCALITY, PlaceKind.UNKNOWN -> "Miejscowość"
        }

    /**
     * Each branch returns a distinct string, so the label alone identifies the top-level category.
     */
    fun categoryLabel(category: WhereCategory): String =
        when (category) {
            WhereCategory.FOOD -> "Jedzenie"
            WhereCategory.ACCOMMODATION -> "Noclegi"
            WhereCategory.TOURISM -> "Turystyka"
            WhereCategory.HERITAGE -> "Zabytki"
            WhereCategory.TRANSPORT -> "Transport"
            WhereCategory.CAR -> "Samochód"
            WhereCategory.SERVICES -> "Usługi"
            WhereCategory.HEALTH -> "Zdrowie"
            WhereCategory.SHOPPING -> "Zakupy"
            WhereCategory.LEISURE -> "Rekreacja"
            // The category OTHER reads "Inne", while the subcategory OTHER further down maps to a
            // different word.
            WhereCategory.OTHER -> "Inne"
        }

    /**
     * The returned text does not include the parent category, so a caller that wants both must
     * also call categoryLabel.
     */
    fun subcategoryLabel(sub: WhereSubcategory): String =
        when (sub) {
            WhereSubcategory.RESTAURANT -> "Restauracja"
            WhereSubcategory.CAFE -> "Kawiarnia"
            WhereSubcategory.FAST_FOOD -> "Fast food"
            WhereSubcategory.FOOD_COURT -> "Strefa gastronomiczna"
            WhereSubcategory.BAKERY -> "Piekarnia"
            WhereSubcategory.ICE_CREAM -> "Lodziarnia"
            WhereSubcategory.HOTEL -> "Hotel"
            WhereSubcategory.MOTEL -> "Motel"
            WhereSubcategory.HOSTEL -> "Hostel"
            WhereSubcategory.GUEST_HOUSE -> "Pensjonat"
            WhereSubcategory.APARTMENT -> "Apartament"
            WhereSubcategory.CAMP_SITE -> "Kemping"
            WhereSubcategory.CARAVAN_SITE -> "Pole kamperowe"
            WhereSubcategory.MUSEUM -> "Muzeum"
            WhereSubcategory.ATTRACTION -> "Atrakcja"
            WhereSubcategory.VIEWPOINT -> "Punkt widokowy"
            WhereSubcategory.GALLERY -> "Galeria"
            WhereSubcategory.INFORMATION -> "Informacja turystyczna"
            WhereSubcategory.ZOO -> "Zoo"
            WhereSubcategory.AQUARIUM -> "Akwarium"
            WhereSubcategory.THEME_PARK -> "Park rozrywki"
            WhereSubcategory.CASTLE -> "Zamek"
            WhereSubcategory.MONUMENT -> "Pomnik"
            WhereSubcategory.MEMORIAL -> "Miejsce pamięci"
            WhereSubcategory.RUINS -> "Ruiny"
            WhereSubcategory.ARCHAEOLOGICAL_SITE -> "Stanowisko archeologiczne"
            WhereSubcategory.HISTORIC_BUILDING -> "Budynek historyczny"
            WhereSubcategory.WAYSIDE_CROSS -> "Krzyż przydrożny"
            WhereSubcategory.BATTLEFIELD -> "Pole bitwy"
            WhereSubcategory.RAILWAY_STATION -> "Dworzec kolejowy"
            WhereSubcategory.TRAIN_STOP -> "Przystanek kolejowy"
            WhereSubcategory.BUS_STOP -> "Przystanek autobusowy"
            WhereSubcategory.TRAM_STOP -> "Przystanek tramwajowy"
            WhereSubcategory.SUBWAY_STATION -> "Stacja metra"
            WhereSubcategory.FERRY_TERMINAL -> "Terminal promowy"
            WhereSubcategory.AIRPORT -> "Lotnisko"
            // The label names the taxi rank as a place, not the vehicle.
            WhereSubcategory.TAXI -> "Postój taxi"
            WhereSubcategory.PARKING -> "Parking"
            WhereSubcategory.PARKING_ENTRANCE -> "Wjazd na parking"
            WhereSubcategory.CAR_REPAIR -> "Warsztat samochodowy"
            WhereSubcategory.CAR_WASH -> "Myjnia"
            WhereSubcategory.CHARGING_STATION -> "Stacja ładowania"
            WhereSubcategory.FUEL -> "Stacja paliw"
            WhereSubcategory.POST_OFFICE -> "Poczta"
            WhereSubcategory.BANK -> "Bank"
            WhereSubcategory.ATM -> "Bankomat"
            WhereSubcategory.POLICE -> "Policja"
            WhereSubcategory.FIRE_STATION -> "Straż pożarna"
            WhereSubcategory.PUBLIC_OFFICE -> "Urząd"
            WhereSubcategory.HOSPITAL -> "Szpital"
            WhereSubcategory.CLINIC -> "Przychodnia"
            WhereSubcategory.PHARMACY -> "Apteka"
            WhereSubcategory.DOCTORS -> "Lekarz"
            WhereSubcategory.DENTIST -> "Dentysta"
            WhereSubcategory.SUPERMARKET -> "Supermarket"
            WhereSubcategory.CONVENIENCE -> "Sklep spożywczy"
            WhereSubcategory.MALL -> "Centrum handlowe"
            WhereSubcategory.DEPARTMENT_STORE -> "Dom towarowy"
            WhereSubcategory.CLOTHES -> "Odzież"
            WhereSubcategory.ELECTRONICS -> "Elektronika"
            WhereSubcategory.FURNITURE -> "Meble"
            WhereSubcategory.HARDWARE -> "Market budowlany"
            WhereSubcategory.PARK -> "Park"
            WhereSubcategory.PLAYGROUND -> "Plac zabaw"
            WhereSubcategory.SPORTS_CENTRE -> "Centrum sportowe"
            WhereSubcategory.SWIMMING_POOL -> "Basen"
            WhereSubcategory.STADIUM -> "Stadion"
            WhereSubcategory.BEACH -> "Plaża"
            // The subcategory OTHER falls back to the neutral "Miejsce", so a place with no
            // specific type still gets a label.
            WhereSubcategory.OTHER -> "Miejsce"
        }
}
