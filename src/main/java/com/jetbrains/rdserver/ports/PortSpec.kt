/*
 * Wraps a port number in an interface; PortDefaults.DEFAULT is fixed at 5990.
 */
package com.jetbrains.rdserver.ports

interface PortSpec {
  val port: Int
}

data class FixedPort(override val port: Int) : PortSpec

object PortDefaults {
  val DEFAULT: PortSpec = FixedPort(5990)
}
