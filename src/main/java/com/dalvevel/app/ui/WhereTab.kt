package com.dalvevel.app.ui

// ---- Top-level navigation tabs:
//      Map, Search, Saved, Data, Settings.
enum class WhereTab(val label: String, val emoji: String) {
    /**
     * Declaration order sets ordinal and entries order, so reordering changes both.
     */
    MAP("Mapa", "🗺"),
    SEARCH("Szukaj", "🔍"),
    SAVED("Zapisane", "⭐"),
    DATA("Dane", "💾"),
    SETTINGS("Ustawienia", "⚙"),
}
