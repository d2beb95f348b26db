package com.dalvevel.app

import android.app.Application

/** Aplikacja: tworzy jeden [AppContainer] na caly proces. */
class WhereApplication : Application() {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
