package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path

// Tells the user when Gateway can't find this IDE: its home is not linked from Gateway's default dist dir
internal object CustomInstallPathHelper {
  private val logger = Logger.getInstance(javaClass)

  fun checkPath() {
    val home = Path.of(PathManager.getHomePath())
    // The link is named after the last segment of the home path and sits directly in the default
    // dist dir.
    val link = UnattendedRegisterBackendLocationStarter.defaultDistDir.resolve(home.fileName)
    // exists goes first because isSameFile throws when the link is missing; a symlink that
    // resolves to home counts as linked.
    if (Files.exists(link) && Files.isSameFile(link, home)) return
    val message = "The IDE home $home is not linked from Gateway's dist dir ${link.parent}; " +
                  "run '${UnattendedHostStarter.cliPrefix} ${UnattendedRegisterBackendLocationStarter.COMMAND_NAME}' to link it"
    logger.info(message)
    println(message)
  }
}
