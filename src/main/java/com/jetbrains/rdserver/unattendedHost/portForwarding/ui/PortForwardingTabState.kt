/*
 * Keeps three observable row lists, direct, reverse and exposed, and for the given lifetime
 * subscribes an updater that applies per-client port events to this state; add and remove pick the
 * list from the port's configuration, so a row is removed from the list it was added to only while
 * that configuration is unchanged.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData

// The ports of the port-forwarding tab, kept in step with the host's port events for the lifetime
class PortForwardingTabState(lifetime: Lifetime) {
  val directForwardPorts = ViewableList<ForwardedPortUiData>()
  val reverseForwardPorts = ViewableList<ForwardedPortUiData>()
  val exposedPorts = ViewableList<ForwardedPortUiData>()

  @Volatile
  var isSaving = false

  init {
    PerClientPortListener.TOPIC.subscribe(lifetime, PortForwardingTabStateUpdater(lifetime, this))
  }

  fun addForwardedPort(portData: ForwardedPortUiData) {
    portsOf(portData).add(portData)
  }

  fun removeForwardedPort(portData: ForwardedPortUiData) {
    // ForwardedPortUiData has no equals of its own, so only the very instance that was added is
    // removed.
    portsOf(portData).remove(portData)
  }

  // The port's configuration selects its list, as in PortForwardingTabStateUpdater
  private fun portsOf(portData: ForwardedPortUiData): ViewableList<ForwardedPortUiData> {
    // A null port or configuration lands in directForwardPorts.
    val configuration = portData.forwardedPortProperty.value?.configuration
    return when {
      configuration?.isPerClientReversedForwardedPort() == true -> reverseForwardPorts
      configuration?.isExposedPort() == true -> exposedPorts
      else -> directForwardPorts
    }
  }
}
