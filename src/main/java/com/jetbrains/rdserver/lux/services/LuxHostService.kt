/*
 * Keeps one process-wide flag that postponeWelcomeFrameShowing sets to true and nothing here
 * resets; it is volatile so other threads see the change, and each call logs again.
 */
package com.jetbrains.rdserver.lux.services

import com.intellij.openapi.diagnostic.Logger

class LuxHostService {
  @Volatile
  var isWelcomeFrameShowingPostponed = false
    private set

  // The welcome frame waits until a client joins
  fun postponeWelcomeFrameShowing() {
    isWelcomeFrameShowingPostponed = true
    logger.info("The welcome frame is postponed until a client joins")
  }

  companion object {
    private val logger = Logger.getInstance(LuxHostService::class.java)
    private val instance = LuxHostService()

    fun getInstance() = instance
  }
}
