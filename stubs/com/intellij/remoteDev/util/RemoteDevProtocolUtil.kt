// Stands in for the IDE platform's remote-development links: builds the browser and Gateway SSH URLs from their params.
package com.intellij.remoteDev.util

import java.net.URLEncoder

class SshLinkConnectionDetails(val workingDir: String, val projectPath: String, val host: String, val port: Int, val user: String) {
  fun toParams(): Map<String, String> = mapOf("type" to "ssh", "deploy" to "false", "host" to host, "port" to port.toString(),
                                              "user" to user, "projectPath" to projectPath, "idePath" to workingDir)
}

object RemoteDevProtocolUtil {
  fun createHttpUrl(params: Map<String, String>) = "https://code-with-me.jetbrains.com/remoteDev#" + fragment(params)

  fun createGatewayUrl(params: Map<String, String>) = "jetbrains-gateway://connect#" + fragment(params)

  private fun fragment(params: Map<String, String>) =
    params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8)}" }
}
