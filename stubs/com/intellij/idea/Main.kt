// Stands in for the IDE's launcher: picks the starter by the command name, runs premain and start,
// and lets the process live until the application exits.
package com.intellij.idea

import com.intellij.openapi.application.ApplicationStarter
import com.jetbrains.rdserver.unattendedHost.UnattendedHostStarter
import com.jetbrains.rdserver.unattendedHost.UnattendedRegisterBackendLocationStarter
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

fun main(args: Array<String>) {
  val starter: ApplicationStarter = when (args.firstOrNull()) {
    UnattendedHostStarter.canonicalCommandName -> UnattendedHostStarter()
    UnattendedRegisterBackendLocationStarter.COMMAND_NAME -> UnattendedRegisterBackendLocationStarter()
    else -> {
      System.err.println("Unknown command: ${args.firstOrNull()}")
      exitProcess(1)
    }
  }
  try {
    starter.premain(args.toList())
    runBlocking { starter.start(args.toList()) }
  }
  catch (e: Throwable) {
    System.err.println(e.message ?: e.toString())
    exitProcess(1)
  }
}
