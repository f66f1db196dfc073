/*
 * Builds the unattended host's Commons CLI options, prints usage for a bad command line, frames
 * the printed links, and looks up the host and user names, throwing IllegalStateException rather
 * than returning an empty value.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options
import java.net.InetAddress
import java.net.UnknownHostException

internal class OptionWithError(val value: String, val error: String? = null)

/**
 * -h and --skip-project-opening are flags without a value; every other option takes one, and the
 * three ssh-link options have only a long name.
 */
internal fun buildNoLobbyStarterCliOptions(): Options = Options()
  .addOption("h", "help", false, "Print this help")
  .addOption(Option.builder("p").longOpt("port").hasArg().argName("port").desc("Port to listen on for thin clients").build())
  .addOption(Option.builder("l").longOpt("listenOn").hasArg().argName("host").desc("Host name or address to listen on").build())
  .addOption(Option.builder().longOpt("ssh-link-host").hasArg().argName("host").desc("Host name of the SSH links").build())
  .addOption(Option.builder().longOpt("ssh-link-user").hasArg().argName("user").desc("User name of the SSH links").build())
  .addOption(Option.builder().longOpt("ssh-link-port").hasArg().argName("port").desc("Port of the SSH links").build())
  .addOption(Option.builder().longOpt("skip-project-opening").desc("Start without opening the project").build())

internal fun printHelpAndExitWithError(message: String, options: Options): CliResult {
  HelpFormatter().printHelp("${UnattendedHostStarter.cliPrefix} ${UnattendedHostStarter.canonicalCommandName} " +
                            "[project path] [project path on the host]", options, true)
  return CliResult(1, message)
}

/**
 * Null links are dropped and errors follow; e.g. a join link, no SSH links and one error print
 * four lines: border, join link, error, border.
 */
internal fun prettyPrintLinks(joinLink: String, sshHttpLink: String?, sshGatewayLink: String?, errors: List<String>) {
  val border = "*".repeat(80)
  val lines = listOfNotNull("Join link: $joinLink",
                            sshHttpLink?.let { "Browser SSH link: $it" },
                            sshGatewayLink?.let { "Gateway SSH link: $it" }) + errors
  println((listOf(border) + lines + border).joinToString("\n"))
}

internal fun getSshHostAddress(): String =
  try {
    InetAddress.getLocalHost().hostName
  }
  catch (e: UnknownHostException) {
    throw IllegalStateException(e.message, e)
  }

internal fun getUserName(): String = System.getProperty("user.name")?.takeIf { it.isNotBlank() } ?: error("The user name is not set")
