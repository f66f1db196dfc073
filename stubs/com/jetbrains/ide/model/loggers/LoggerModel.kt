// Stands in for the IDE platform's logger protocol model: the messages that a client reads, and the topic of its creation.
package com.jetbrains.ide.model.loggers

import com.intellij.openapi.client.ProtocolExtListener
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

class LoggerModel {
  val messages = CopyOnWriteArrayList<String>()

  companion object {
    @JvmField
    val EXTENSION_CREATED = Topic<ProtocolExtListener<LoggerModel>>()
  }
}
