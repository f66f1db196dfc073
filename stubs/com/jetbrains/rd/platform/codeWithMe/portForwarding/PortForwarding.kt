// Stands in for the IDE platform's forwarded ports and their per-client listener topic, which the host publishes port events on.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.messages.Topic
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import javax.swing.Icon

enum class PortConfiguration { PerClientForwarding, PerClientReversedForwarding, Exposure }

fun PortConfiguration.isPerClientReversedForwardedPort() = this == PortConfiguration.PerClientReversedForwarding

fun PortConfiguration.isExposedPort() = this == PortConfiguration.Exposure

class ForwardedPort(val name: String?, val description: String?, val targetPortNumber: Int,
                    val configuration: PortConfiguration, val isIdeInternal: Boolean = false)

interface PerClientPortListener {
  fun portAdded(session: ClientAppSession, port: ForwardedPort)
  fun portRemoved(session: ClientAppSession, port: ForwardedPort)
  fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?)
  fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?)
  fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?)
  fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?)
  fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?)
  fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String)
  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState)

  companion object {
    @JvmField
    val TOPIC = Topic<PerClientPortListener>()
  }
}
