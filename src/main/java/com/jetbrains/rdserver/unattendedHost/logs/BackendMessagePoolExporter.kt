/*
 * Buffers IDE error messages in a shared flow that replays the latest 100 to each new collector
 * and drops the oldest beyond that. start seeds the flow with the errors already in the message
 * pool, listens for new ones, and subscribes for logger models, launching for each a closure in
 * that model's lifetime scope so the work ends with it.
 */
package com.jetbrains.rdserver.unattendedHost.logs

import com.intellij.diagnostic.LogMessage
import com.intellij.diagnostic.MessagePool
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ProtocolExtListener
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.getLifetime
import com.intellij.util.application
import com.jetbrains.ide.model.loggers.LoggerModel
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

private val logger = Logger.getInstance(BackendMessagePoolExporter::class.java)

// Exports the IDE's error messages to the clients' logger models
class BackendMessagePoolExporter {
    private val messages = MutableSharedFlow<LogMessage>(replay = MAX_MESSAGES, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    val messageFlow: Flow<LogMessage> = messages.asSharedFlow()

    // Takes the errors already in the pool and every later one, and listens for the clients' logger models
    internal fun start() {
        val pool = MessagePool.getInstance()
        // Copying and subscribing under the pool's monitor keeps a message, added through a method
        // that locks the pool, from landing between the copy and the listener and being lost.
        synchronized(pool) {
            // With DROP_OLDEST, tryEmit always succeeds without suspending.
            pool.getFatalErrors().forEach { messages.tryEmit(it) }
            pool.addListener { messages.tryEmit(it) }
        }
        LoggerModel.EXTENSION_CREATED.subscribe(application.getLifetime(), MyLoggerExtListener())
        logger.info("IDE errors are exported to the clients")
    }

    private class MyLoggerExtListener : ProtocolExtListener<LoggerModel> {
        override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: LoggerModel) {
            lifetime.coroutineScope.launch(block = BackendMessagePoolExporterMyLoggerExtListenerExtensionCreatedClosure(model))
        }
    }

    companion object {
        private const val MAX_MESSAGES = 100
        private val instance = BackendMessagePoolExporter()

        fun getInstance() = instance
    }
}
