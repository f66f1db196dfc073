/*
 * Wraps a forwarded port in reactive properties a tab row can bind to: null name and description
 * become empty text, the port number becomes text, and the status keeps a text and an optional
 * icon.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

class ForwardedPortStatus {
  val text = Property("")
  val icon = Property<Icon?>(null)
}

// What a row of the port-forwarding tab shows of a forwarded port
class ForwardedPortUiData(port: ForwardedPort) {
  val nameProperty = Property(port.name.orEmpty())
  val descriptionProperty = Property(port.description.orEmpty())
  val remotePortValueProperty = Property(port.targetPortNumber.toString())
  val localPortValueProperty = Property(port.targetPortNumber.toString())
  val forwardedPortProperty = Property<ForwardedPort?>(port)
  val tooltipProperty = Property<String?>(null)
  val isReadOnlyProperty = Property(false)
  val statusProperty = ForwardedPortStatus()

  val name: String get() = nameProperty.value

  fun updateStateDependentData(state: ServerSocketPortState) {
    // Only the status text follows the state's name; the icon is left untouched.
    statusProperty.text.set(state.name)
  }
}

object ForwardPortUiDataFactory {
  fun createUiDataFromForwardedPort(lifetime: Lifetime, port: ForwardedPort) = ForwardedPortUiData(port)
}
