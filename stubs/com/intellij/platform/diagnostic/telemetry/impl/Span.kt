// Stands in for the IDE platform's span helper: runs the action inside an OpenTelemetry span.
package com.intellij.platform.diagnostic.telemetry.impl

import com.intellij.platform.diagnostic.telemetry.TelemetryManager

inline fun <T> span(name: String, action: () -> T): T {
  val span = TelemetryManager.getTracer("ide").spanBuilder(name).startSpan()
  try {
    return action()
  }
  finally {
    span.end()
  }
}
