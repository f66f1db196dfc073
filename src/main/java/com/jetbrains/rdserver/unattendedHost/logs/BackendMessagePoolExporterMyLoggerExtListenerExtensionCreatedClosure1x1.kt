package com.jetbrains.rdserver.unattendedHost.logs

import com.intellij.diagnostic.LogMessage
import com.jetbrains.ide.model.loggers.LoggerModel
import kotlinx.coroutines.flow.FlowCollector

// Hands each IDE error message, with its stack trace, to the given logger model
internal class BackendMessagePoolExporterMyLoggerExtListenerExtensionCreatedClosure1x1(
    private val model: LoggerModel
) : FlowCollector<LogMessage> {
    override suspend fun emit(value: LogMessage) {
        // A message with a throwable becomes its text, a newline and the stack trace; otherwise it
        // is the text alone.
        model.messages.add(value.throwable?.let { value.message + "\n" + it.stackTraceToString() } ?: value.message)
    }
}
