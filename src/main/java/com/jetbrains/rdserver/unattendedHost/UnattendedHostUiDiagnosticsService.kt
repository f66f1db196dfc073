/*
 * Keeps a single static volatile flag telling whether the backend is unresponsive; register
 * subscribes a listener to the IDE performance topic for the application's lifetime, and the
 * companion's setter is what changes the flag.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.diagnostic.IdePerformanceListener
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.getLifetime
import com.intellij.util.application

// Keeps whether the backend is unresponsive: it is while a UI freeze lasts
class UnattendedHostUiDiagnosticsService {

  fun register() {
    IdePerformanceListener.TOPIC.subscribe(application.getLifetime(), UnattendedHostUiDiagnosticsServiceRegisterClosure())
  }

  companion object {
    private val logger = Logger.getInstance(UnattendedHostUiDiagnosticsService::class.java)

    @Volatile
    private var backendUnresponsive = false

    fun isBackendUnresponsive(): Boolean = backendUnresponsive

    fun setBackendUnresponsive(value: Boolean) {
      // Logs only on a real change, so repeated reports of the same state stay quiet.
      if (backendUnresponsive != value) {
        logger.info(if (value) "The backend is unresponsive: the UI froze" else "The backend is responsive again")
      }
      backendUnresponsive = value
    }
  }
}
