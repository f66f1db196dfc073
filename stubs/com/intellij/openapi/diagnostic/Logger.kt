// Stands in for the IDE platform's logger: writes through java.util.logging; errors also go to the message pool.
package com.intellij.openapi.diagnostic

import com.intellij.diagnostic.LogMessage
import com.intellij.diagnostic.MessagePool
import java.util.logging.Level

class Logger private constructor(private val logger: java.util.logging.Logger) {
  fun info(message: String?) = logger.info(message)

  fun warn(message: String?) = logger.warning(message)

  fun trace(message: String?) = logger.finest(message)

  fun error(message: String?, t: Throwable? = null) {
    logger.log(Level.SEVERE, message, t)
    MessagePool.getInstance().addIdeFatalMessage(LogMessage(message.orEmpty(), t))
  }

  companion object {
    /**
     * Uses the plain class name as the category, unlike the platform, which prefixes it with "#".
     */
    fun getInstance(cl: Class<*>) = Logger(java.util.logging.Logger.getLogger(cl.name))
  }
}

interface ControlFlowException
