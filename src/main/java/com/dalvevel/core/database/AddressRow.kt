package com.dalvevel.core.database

import com.dalvevel.core.model.GeoPoint

/** Adres: numer domu, ulica i położenie. */
data class AddressRow(val houseNumber: String?, val street: String?, val position: GeoPoint)
