package com.jetbrains.rdserver.unattendedHost

import com.intellij.diagnostic.IdePerformanceListener
import java.nio.file.Path

// Marks the backend as unresponsive while a UI freeze is in progress.
class UnattendedHostUiDiagnosticsServiceRegisterClosure internal constructor() : IdePerformanceListener {

   override fun uiFreezeStarted(reportDir: Path) {
      UnattendedHostUiDiagnosticsService.setBackendUnresponsive(true)
   }

   override fun uiFreezeFinished(durationMs: Long, reportDir: Path) {
      // The flag is a boolean, not a count, so the first finish after any number of starts clears
      // it.
      UnattendedHostUiDiagnosticsService.setBackendUnresponsive(false)
   }
}
