/*
 * Exercises the host's event wiring: each test publishes on a topic and checks the result in a
 * client's logger model, the port tab state or the unresponsive flag. The BeforeEach initializes
 * unattended mode on port 0 so the OS picks a free port; that first call in the process is what
 * starts the error exporter and UI-freeze tracking these tests rely on.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.diagnostic.IdePerformanceListener
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.ide.model.loggers.LoggerModel
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTabState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.nio.file.Path

class HostEventsTest {
  private val session = object : ClientAppSession {}

  @BeforeEach
  fun initUnattendedMode() {
    UnattendedModeManagerImpl.getInstance().initUnattendedMode(null, FixedPort(0))
  }

  @Test
  fun `IDE errors reach a client's logger model while its extension lives`() {
    val logger = Logger.getInstance(javaClass)
    // Logged before the model exists, so it can only arrive through what the exporter kept.
    logger.error("before the client")
    val model = LoggerModel()
    val lifetime = LifetimeDefinition()
    LoggerModel.EXTENSION_CREATED.publish { extensionCreated(lifetime, session, model) }
    logger.error("after the client", RuntimeException("boom"))

    // Delivery runs in a coroutine, so the test polls every 20 ms for up to 5 seconds until two
    // messages arrive.
    val deadline = System.currentTimeMillis() + 5000
    while (model.messages.size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertTrue(model.messages.any { it == "before the client" }, model.messages.toString())
    // A message with a throwable gets a newline and its stack trace appended.
    assertTrue(model.messages.any { it.startsWith("after the client\n") && "boom" in it }, model.messages.toString())

    lifetime.terminate()
    logger.error("after the end")
    // A fixed wait gives a late delivery time to show up before checking that none came after
    // terminate.
    Thread.sleep(300)
    assertFalse(model.messages.any { it == "after the end" })
  }

  @Test
  fun `port-forwarding tab state follows the host's port events while its lifetime lives`() {
    val lifetime = LifetimeDefinition()
    val state = PortForwardingTabState(lifetime)
    val port = ForwardedPort("web", null, 8080, PortConfiguration.PerClientForwarding)
    val exposed = ForwardedPort("api", null, 9090, PortConfiguration.Exposure)
    val internal = ForwardedPort("ide", null, 5990, PortConfiguration.PerClientForwarding, isIdeInternal = true)
    val topic = PerClientPortListener.TOPIC

    // web is added twice and the IDE-internal port once, yet each list holds one row, so
    // duplicates and internal ports are left out.
    topic.publish { portAdded(session, port); portAdded(session, exposed); portAdded(session, internal); portAdded(session, port) }
    assertEquals(listOf("web"), state.directForwardPorts.map { it.name })
    assertEquals(listOf("api"), state.exposedPorts.map { it.name })

    topic.publish { nameChanged(session, port, "web", "site"); becameReadOnly(session, port, "in use") }
    val data = state.directForwardPorts.single()
    assertEquals("site", data.name)
    assertTrue(data.isReadOnlyProperty.value)
    assertEquals("in use", data.tooltipProperty.value)

    topic.publish { portRemoved(session, port) }
    assertTrue(state.directForwardPorts.isEmpty())
    // Once the lifetime ends, port events no longer reach the state.
    lifetime.terminate()
    topic.publish { portAdded(session, port) }
    assertTrue(state.directForwardPorts.isEmpty())
  }

  @Test
  fun `a UI freeze marks the backend unresponsive until it ends`() {
    // Asserting right after publish relies on the listener running inside publish.
    IdePerformanceListener.TOPIC.publish { uiFreezeStarted(Path.of("freeze")) }
    assertTrue(UnattendedHostUiDiagnosticsService.isBackendUnresponsive())
    IdePerformanceListener.TOPIC.publish { uiFreezeFinished(100, Path.of("freeze")) }
    assertFalse(UnattendedHostUiDiagnosticsService.isBackendUnresponsive())
  }
}
