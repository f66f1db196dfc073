/*
 * Holds the one shared unattended-mode state: initUnattendedMode binds the thin-client socket,
 * starts the error exporter and UI-freeze tracking, and stores the bound address with a random
 * UUID join token, from which remoteDevDirectLink builds a tcp link (null before that). The
 * companion reads the project-trust switch from REMOTE_DEV_TRUST_PROJECTS with a parser that knows
 * only 1, true, 0 and false.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.jetbrains.rdserver.ports.PortSpec
import com.jetbrains.rdserver.unattendedHost.UnattendedHostUiDiagnosticsService
import com.jetbrains.rdserver.unattendedHost.logs.BackendMessagePoolExporter
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID

class UnattendedModeManagerImpl {
  class ConnectionDetails(val address: Pair<String, Int>, val joinToken: String)

  @Volatile
  private var unattendedMode = false
  private var serverSocket: ServerSocket? = null
  /**
   * Volatile so remoteDevDirectLink can read it without the lock that initUnattendedMode holds.
   */
  @Volatile
  private var connectionDetails: ConnectionDetails? = null

  fun setUnattendedMode(value: Boolean) {
    unattendedMode = value
  }

  // Opens the port for thin clients once; later calls return the details of the first one
  @Synchronized
  fun initUnattendedMode(listenHost: InetAddress?, port: PortSpec): ConnectionDetails {
    connectionDetails?.let { return it }
    // Backlog 50, loopback when no host is given; if binding fails nothing is stored and the next
    // call tries again. Port 0 lets the OS choose, which is why the details take socket.localPort.
    val socket = ServerSocket(port.port, 50, listenHost ?: InetAddress.getLoopbackAddress())
    serverSocket = socket
    BackendMessagePoolExporter.getInstance().start()
    UnattendedHostUiDiagnosticsService().register()
    return ConnectionDetails(socket.inetAddress.hostAddress to socket.localPort, UUID.randomUUID().toString())
      .also { connectionDetails = it }
  }

  fun remoteDevDirectLink(): String? =
    connectionDetails?.let { "tcp://${it.address.first}:${it.address.second}#jt=${it.joinToken}" }

  fun openProject(path: String): Project = ProjectManager.getInstance().loadAndOpenProject(path)

  companion object {
    private val instance = UnattendedModeManagerImpl()

    @JvmField
    val UNATTENDED_HOST_PROJECT_LINK_KEY = Key.create<String>("UNATTENDED_HOST_PROJECT_LINK")

    val shouldTrustAllProjects: Boolean
      get() = toBooleanWithNumerics(System.getenv("REMOTE_DEV_TRUST_PROJECTS")) == true

    fun getInstance() = instance

    // "1"/"true" and "0"/"false"; anything else is no value
    fun toBooleanWithNumerics(value: String?): Boolean? = when (value) {
      "1", "true" -> true
      "0", "false" -> false
      else -> null
    }

    @JvmName("toBooleanWithNumericsOfReceiver")
    fun String?.toBooleanWithNumerics(): Boolean? = toBooleanWithNumerics(this)
  }
}
