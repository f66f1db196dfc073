// Stands in for the IDE platform's message pool of errors and its UI-freeze listener topic.
package com.intellij.diagnostic

import com.intellij.util.messages.Topic
import java.nio.file.Path

class LogMessage(val message: String, val throwable: Throwable?)

class MessagePool {
  private val messages = mutableListOf<LogMessage>()
  private val listeners = mutableListOf<(LogMessage) -> Unit>()

  @Synchronized
  fun addIdeFatalMessage(message: LogMessage) {
    messages.add(message)
    listeners.forEach { it(message) }
  }

  /**
   * Returns every stored message; the platform's getFatalErrors takes flags that leave out read or
   * non-fatal messages.
   */
  @Synchronized
  fun getFatalErrors(): List<LogMessage> = messages.toList()

  @Synchronized
  fun addListener(listener: (LogMessage) -> Unit) {
    listeners.add(listener)
  }

  companion object {
    private val instance = MessagePool()

    fun getInstance() = instance
  }
}

interface IdePerformanceListener {
  fun uiFreezeStarted(reportDir: Path)

  fun uiFreezeFinished(durationMs: Long, reportDir: Path)

  companion object {
    @JvmField
    val TOPIC = Topic<IdePerformanceListener>()
  }
}
