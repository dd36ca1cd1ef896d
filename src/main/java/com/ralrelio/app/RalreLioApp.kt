package com.ralrelio.app

import android.app.Application
import com.ralrelio.app.data.SessionStore
import com.ralrelio.app.data.WifiRepository
import com.ralrelio.app.data.WifiScanner

/** Uygulama ömrü boyunca tek olan tarayıcı, oturum deposu ve depo. */
class RalreLioApp : Application() {
    lateinit var scanner: WifiScanner
        private set
    lateinit var sessions: SessionStore
        private set
    lateinit var repository: WifiRepository
        private set

    override fun onCreate() {
        super.onCreate()
        scanner = WifiScanner(this)
        // Saved reports are listed from the first frame on.
        sessions = SessionStore(this).also { it.refresh() }
        repository = WifiRepository(scanner, sessions)
    }
}
