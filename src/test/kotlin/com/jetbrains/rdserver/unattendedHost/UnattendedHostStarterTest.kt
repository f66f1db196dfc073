/*
 * Runs the unattended host starter and the registerBackendLocationForGateway command end to end,
 * capturing standard output and checking what they print, what they leave in process-wide
 * singletons and files, and their exit codes. Those singletons keep state across tests in the same
 * process.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.application
import com.jetbrains.rdserver.links.LinkRegistry
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path

class UnattendedHostStarterTest {
  /**
   * Swaps System.out for an autoflushing buffer and restores it in finally, so a failing action
   * does not leave output redirected.
   */
  private fun stdout(action: () -> Unit): String {
    val out = System.out
    val buffer = ByteArrayOutputStream()
    System.setOut(PrintStream(buffer, true))
    try {
      action()
    }
    finally {
      System.setOut(out)
    }
    return buffer.toString()
  }

  @Test
  fun `run opens the port, prints the links and opens the project`() {
    // Deleted first so the last assertion sees only what this run writes.
    val uiChoice = PathManager.getConfigDir().resolve("early-access-registry.txt")
    Files.deleteIfExists(uiChoice)
    val project = Files.createTempDirectory("project").toString()
    // -p 0 lets the OS choose the port, which the test reads back from the join link.
    val args = listOf("run", project, "--ssh-link-host", "h", "--ssh-link-user", "u", "--ssh-link-port", "2222", "-p", "0")
    val starter = UnattendedHostStarter()
    val printed = stdout {
      starter.premain(args)
      runBlocking { starter.start(args) }
    }

    val link = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
    assertTrue(link.startsWith("tcp://127.0.0.1:") && "#jt=" in link, link)
    Socket("127.0.0.1", link.substringAfterLast(':').substringBefore('#').toInt()).close()
    assertTrue("Host process ID: ${ProcessHandle.current().pid()}" in printed, printed)
    assertTrue("Join link: $link" in printed, printed)
    val sshLinks = LinkRegistry.getInstance().links
    assertEquals(2, sshLinks.size)
    for (sshLink in sshLinks) {
      // Both the browser and Gateway links carry the host, user and port from the options, plus a
      // project path.
      assertTrue("host=h" in sshLink && "user=u" in sshLink && "port=2222" in sshLink && "projectPath=" in sshLink, sshLink)
      assertTrue(sshLink in printed, printed)
    }
    assertEquals(project, ProjectManager.getInstance().openProjects.last().basePath)
    assertEquals("false", System.getProperty("jb.consents.confirmation.enabled"))
    assertEquals(listOf("ide.experimental.ui", "true"), Files.readAllLines(uiChoice))
  }

  @Test
  fun `run without a project postpones the welcome frame and lists the missing SSH options`() {
    val printed = stdout {
      val result = runBlocking { UnattendedHostStarter().processExternalCommandLine(listOf("run", "-p", "0"), null) }
      assertEquals(0, result.exitCode)
    }
    // An empty task on the single-thread stub EDT returns only after work the run queued there
    // before it has run.
    application.invokeAndWait {}
    assertTrue(LuxHostService.getInstance().isWelcomeFrameShowingPostponed)
    for (option in listOf("--ssh-link-host", "--ssh-link-user", "--ssh-link-port")) {
      assertTrue(option in printed, printed)
    }
    assertTrue("SSH link:" !in printed, printed)
  }

  @Test
  fun `run refuses help, unknown options and too many arguments`() {
    val starter = UnattendedHostStarter()
    fun process(vararg args: String) = runBlocking { starter.processExternalCommandLine(listOf("run", *args), null) }
    // --help prints usage yet returns a nonzero code.
    assertTrue("--help" in stdout { assertNotEquals(0, process("--help").exitCode) })
    assertNotEquals(0, process("--bogus").exitCode)
    // Three arguments after the command come out as an IllegalStateException thrown by
    // processExternalCommandLine, not as a CliResult.
    assertThrows<IllegalStateException> { process("a", "b", "c") }
  }

  @Test
  fun `toBooleanWithNumerics reads 1, true, 0 and false, and nothing else`() {
    with(UnattendedModeManagerImpl) {
      // null and yes both map to null.
      assertEquals(listOf(true, true, false, false, null, null), listOf("1", "true", "0", "false", "yes", null).map { it.toBooleanWithNumerics() })
      assertEquals(true, toBooleanWithNumerics("1"))
      assertNull(toBooleanWithNumerics("2"))
    }
  }

  @Test
  fun `registerBackendLocationForGateway links the IDE home into the dist dir once`() = runBlocking {
    val home = Path.of(PathManager.getHomePath())
    val command = UnattendedRegisterBackendLocationStarter.COMMAND_NAME
    val starter = UnattendedRegisterBackendLocationStarter()
    // Removing the default link first makes checkPath print its hint, which names the command.
    Files.deleteIfExists(UnattendedRegisterBackendLocationStarter.defaultDistDir.resolve(home.fileName))
    assertTrue(command in stdout { CustomInstallPathHelper.checkPath() })

    assertEquals(0, starter.processExternalCommandLine(listOf(command), null).exitCode)
    assertTrue(Files.isSameFile(UnattendedRegisterBackendLocationStarter.defaultDistDir.resolve(home.fileName), home))
    assertEquals("", stdout { CustomInstallPathHelper.checkPath() })

    // A dist dir that does not exist yet, so the command has to create it.
    val dist = Files.createTempDirectory("dist").resolve("dist")
    assertEquals(0, starter.processExternalCommandLine(listOf(command, dist.toString()), null).exitCode)
    assertTrue(Files.isSameFile(dist.resolve(home.fileName), home))
    // The same dir again fails because the link name now exists.
    assertNotEquals(0, starter.processExternalCommandLine(listOf(command, dist.toString()), null).exitCode)
    // Two arguments after the command are one too many.
    assertNotEquals(0, starter.processExternalCommandLine(listOf(command, "a", "b"), null).exitCode)
  }
}
