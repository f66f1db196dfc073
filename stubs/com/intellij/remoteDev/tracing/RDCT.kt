// Stands in for the IDE platform's remote-development telemetry scope.
package com.intellij.remoteDev.tracing

const val RDCT = "rdct"
