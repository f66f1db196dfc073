package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.openapi.application.PathManager
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.timer

// Renews the common status of the host (PID, join link, time of renewal) in a small file of the system dir
object UnattendedHostRecentTrackingHelper {
  private const val RENEWAL_PERIOD_MS = 60_000L
  private val started = AtomicBoolean()

  fun startCommonStatusRenewal() {
    // Only the first call starts the timer; later calls return at once, so one writer runs per
    // process.
    if (!started.compareAndSet(false, true)) return
    // The daemon thread does not keep the process alive; the first write runs at once, then every
    // 60 s.
    timer("UnattendedHostStatusRenewal", daemon = true, period = RENEWAL_PERIOD_MS) {
      val link = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()
      Files.writeString(PathManager.getSystemDir().resolve("unattended-host-status.txt"),
                        "pid=${ProcessHandle.current().pid()}\njoinLink=$link\nrenewed=${Instant.now()}\n")
    }
  }
}
