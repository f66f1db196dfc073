// Stands in for the IDE platform's cancellation exception.
package com.intellij.openapi.progress

/**
 * Unlike the platform's, it does not implement ControlFlowException.
 */
class ProcessCanceledException : RuntimeException()
