// Stands in for the IDE platform's telemetry: tracers come from the OpenTelemetry API (no-op unless one is installed).
package com.intellij.platform.diagnostic.telemetry

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.trace.Tracer

object TelemetryManager {
  fun getTracer(scope: String): Tracer = GlobalOpenTelemetry.getTracer(scope)
}
