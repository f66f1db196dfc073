package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort

/**
 * Reads only the port's isIdeInternal flag; name and configuration play no part.
 */
object ForwardedPortUtil {
  // A port that the IDE forwards for itself, not for the user
  fun isNonUserTcpPort(port: ForwardedPort): Boolean = port.isIdeInternal
}
