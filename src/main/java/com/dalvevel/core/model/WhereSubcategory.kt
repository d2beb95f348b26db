/*
 * Enumerates specific POI subcategories, each tied to one parent WhereCategory and a stable
 * integer id. fromId turns stored ids back into entries through a map built once from entries, and
 * falls back to OTHER for any id that is not present. The category field lets callers group or
 * filter subcategories by their top-level category, and SearchQuery carries lists of both kinds.
 */
package com.dalvevel.core.model

/**
 * Specific POI subcategory.
 *
 * @property id Stable integer identifier.
 * @property category Parent [WhereCategory] this subcategory belongs to.
 */
enum class WhereSubcategory(val id: Int, val category: WhereCategory) {
    // Food
    RESTAURANT(101, WhereCategory.FOOD),
    /**
     * Ids within a group follow the parent category id times 100 plus a running index. For
     * example, FOOD (1) gives 101 to 106 and LEISURE (10) gives 1001 to 1006. A new entry should
     * take the next free number in its own group.
     */
    CAFE(102, WhereCategory.FOOD),
    FAST_FOOD(103, WhereCategory.FOOD),
    FOOD_COURT(104, WhereCategory.FOOD),
    BAKERY(105, WhereCategory.FOOD),
    ICE_CREAM(106, WhereCategory.FOOD),

    // Accommodation
    HOTEL(201, WhereCategory.ACCOMMODATION),
    MOTEL(202, WhereCategory.ACCOMMODATION),
    HOSTEL(203, WhereCategory.ACCOMMODATION),
    GUEST_HOUSE(204, WhereCategory.ACCOMMODATION),
    APARTMENT(205, WhereCategory.ACCOMMODATION),
    CAMP_SITE(206, WhereCategory.ACCOMMODATION),
    CARAVAN_SITE(207, WhereCategory.ACCOMMODATION),

    // Tourism
    MUSEUM(301, WhereCategory.TOURISM),
    ATTRACTION(302, WhereCategory.TOURISM),
    VIEWPOINT(303, WhereCategory.TOURISM),
    GALLERY(304, WhereCategory.TOURISM),
    INFORMATION(305, WhereCategory.TOURISM),
    ZOO(306, WhereCategory.TOURISM),
    AQUARIUM(307, WhereCategory.TOURISM),
    THEME_PARK(308, WhereCategory.TOURISM),

    // Heritage
    CASTLE(401, WhereCategory.HERITAGE),
    MONUMENT(402, WhereCategory.HERITAGE),
    MEMORIAL(403, WhereCategory.HERITAGE),
    RUINS(404, WhereCategory.HERITAGE),
    ARCHAEOLOGICAL_SITE(405, WhereCategory.HERITAGE),
    HISTORIC_BUILDING(406, WhereCategory.HERITAGE),
    WAYSIDE_CROSS(407, WhereCategory.HERITAGE),
    BATTLEFIELD(408, WhereCategory.HERITAGE),

    // Transport
    RAILWAY_STATION(501, WhereCategory.TRANSPORT),
    TRAIN_STOP(502, WhereCategory.TRANSPORT),
    BUS_STOP(503, WhereCategory.TRANSPORT),
    TRAM_STOP(504, WhereCategory.TRANSPORT),
    SUBWAY_STATION(505, WhereCategory.TRANSPORT),
    FERRY_TERMINAL(506, WhereCategory.TRANSPORT),
    AIRPORT(507, WhereCategory.TRANSPORT),
    TAXI(508, WhereCategory.TRANSPORT),

    // Car
    PARKING(601, WhereCategory.CAR),
    PARKING_ENTRANCE(602, WhereCategory.CAR),
    CAR_REPAIR(603, WhereCategory.CAR),
    CAR_WASH(604, WhereCategory.CAR),
    CHARGING_STATION(605, WhereCategory.CAR),
    FUEL(606, WhereCategory.CAR),

    // Services
    POST_OFFICE(701, WhereCategory.SERVICES),
    BANK(702, WhereCategory.SERVICES),
    ATM(703, WhereCategory.SERVICES),
    POLICE(704, WhereCategory.SERVICES),
    FIRE_STATION(705, WhereCategory.SERVICES),
    PUBLIC_OFFICE(706, WhereCategory.SERVICES),

    // Health
    HOSPITAL(801, WhereCategory.HEALTH),
    CLINIC(802, WhereCategory.HEALTH),
    PHARMACY(803, WhereCategory.HEALTH),
    DOCTORS(804, WhereCategory.HEALTH),
    DENTIST(805, WhereCategory.HEALTH),

    // Shopping
    SUPERMARKET(901, WhereCategory.SHOPPING),
    CONVENIENCE(902, WhereCategory.SHOPPING),
    MALL(903, WhereCategory.SHOPPING),
    DEPARTMENT_STORE(904, WhereCategory.SHOPPING),
    CLOTHES(905, WhereCategory.SHOPPING),
    ELECTRONICS(906, WhereCategory.SHOPPING),
    FURNITURE(907, WhereCategory.SHOPPING),
    HARDWARE(908, WhereCategory.SHOPPING),

    // Leisure
    PARK(1001, WhereCategory.LEISURE),
    PLAYGROUND(1002, WhereCategory.LEISURE),
    SPORTS_CENTRE(1003, WhereCategory.LEISURE),
    SWIMMING_POOL(1004, WhereCategory.LEISURE),
    STADIUM(1005, WhereCategory.LEISURE),
    BEACH(1006, WhereCategory.LEISURE),

    // Other / unknown
    OTHER(9999, WhereCategory.OTHER),
    /**
     * OTHER uses 9999 rather than the times-100 scheme. It is both the real entry for id 9999 and
     * the fallback that fromId returns for unknown ids.
     */
    ;

    /**
     * An id such as 150, which no entry declares, misses the map and yields OTHER. That is the
     * same result as 9999, so callers cannot tell the two cases apart.
     */
    companion object {
        /**
         * Built once from entries when the companion initialises. associateBy keeps the last entry
         * for a repeated id, so ids must stay unique for every entry to round-trip through fromId.
         */
        private val byId = entries.associateBy { it.id }

        /**
         * Resolves an id to a [WhereSubcategory].
         * Defaults to [OTHER] for unknown ids.
         */
        fun fromId(id: Int): WhereSubcategory = byId[id] ?: OTHER
    }
}
