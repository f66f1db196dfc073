/*
 * Links the IDE home, under its own folder name, into Gateway's default dist dir or into a dir
 * given as the one argument after the command. start runs the same path as an external command
 * line, prints and logs any message, then runs a closure on the EDT; processExternalCommandLine
 * fails with exit code 1 on extra arguments or when the link name already exists.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

// `registerBackendLocationForGateway [dist dir]`: links the IDE home into Gateway's dist dir
class UnattendedRegisterBackendLocationStarter : ApplicationStarter {

  override suspend fun start(args: List<String>) {
    val result = processExternalCommandLine(args, null)
    result.message?.let {
      logger.info(it)
      println(it)
    }
    withContext(Dispatchers.EDT, UnattendedRegisterBackendLocationStarterStartClosure2())
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    // args[0] is the command name itself, so [command, a, b] has size 3 and is refused.
    if (args.size > 2) {
      return CliResult(1, "Too many arguments: expected [dist dir]")
    }
    // A relative dir is made absolute against the JVM's working directory.
    val userProvidedDist = args.getOrNull(1)?.let { Path.of(it).toAbsolutePath() } ?: defaultDistDir
    val distDir = withContext(Dispatchers.IO, UnattendedRegisterBackendLocationStarterProcessExternalCommandLineClosure2(userProvidedDist))
    val ideHome = Path.of(PathManager.getHomePath())
    val linkPath = distDir.resolve(ideHome.fileName)
    // NOFOLLOW_LINKS makes even a dangling link count as present, so it is not replaced.
    if (Files.exists(linkPath, LinkOption.NOFOLLOW_LINKS)) {
      return CliResult(1, "$linkPath is already there")
    }
    withContext(Dispatchers.IO, UnattendedRegisterBackendLocationStarterProcessExternalCommandLineClosure3(linkPath, ideHome))
    return CliResult(0, "Linked the IDE home $ideHome as $linkPath")
  }

  companion object {
    const val COMMAND_NAME = "registerBackendLocationForGateway"

    // Where Gateway looks for backends by default
    val defaultDistDir: Path = Path.of(System.getProperty("user.home"), ".cache", "JetBrains", "RemoteDev", "dist")

    private val logger = Logger.getInstance(UnattendedRegisterBackendLocationStarter::class.java)
  }
}
