package com.dalvevel.core.database

/** Awaria otwarcia bazy. */
class DatabaseOpenException(message: String, cause: Throwable?) : Exception(message, cause)
