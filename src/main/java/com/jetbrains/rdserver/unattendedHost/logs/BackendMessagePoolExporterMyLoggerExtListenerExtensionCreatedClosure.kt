package com.jetbrains.rdserver.unattendedHost.logs

import com.jetbrains.ide.model.loggers.LoggerModel
import kotlinx.coroutines.CoroutineScope

// Forwards every message of the shared exporter flow to the given logger model; never returns
internal class BackendMessagePoolExporterMyLoggerExtListenerExtensionCreatedClosure(
    private val model: LoggerModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        BackendMessagePoolExporter.getInstance().messageFlow.collect(
            BackendMessagePoolExporterMyLoggerExtListenerExtensionCreatedClosure1x1(model)
        )
    }
}
