package com.ralrelio.app.ui

import com.google.ar.core.Session

/** Runtime AR capability of the device. */
sealed interface ArMode {
    /**
     * Holds no data, so a single object serves as the state before the capability is known.
     */
    data object Checking : ArMode

    /** ARCore session available. */
    class Core(val session: Session) : ArMode

    /** Camera only; [reason] explains why ARCore is not used. */
    class CameraOnly(val reason: String) : ArMode
}
