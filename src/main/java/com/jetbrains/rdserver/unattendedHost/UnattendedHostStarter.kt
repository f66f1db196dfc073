/*
 * Runs the IDE as a host with a window that accepts remote connections, driven by its launch
 * arguments. premain and start hand the default port and the shared option table to
 * UnattendedStarterUtil. openProjectIfNeeded then passes the same arguments to
 * processExternalCommandLine, which parses them, starts listening through
 * UnattendedModeManagerImpl, logs and prints connection links, and then either opens a project or
 * postpones the welcome frame. A non-zero CliResult makes openProjectIfNeeded schedule an exit.
 * Every literal text comes from a packed table in the companion, which decryptString decodes on
 * first use and caches in decodedStrings.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.getLifetime
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ArgumentPacker
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.ports.PortDefaults
import com.jetbrains.rdserver.ports.PortSpec
import com.jetbrains.rdserver.links.LinkRegistry
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import io.opentelemetry.api.trace.StatusCode
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Subclasses can change the default port, the legacy command name and the post-connection hook,
 * while the start sequence stays the same.
 */
open class UnattendedHostStarter : IdeStarter() {

  /**
   * When a subclass returns a non-null name, start logs a warning that includes it before startup
   * goes on.
   */
  protected open val legacyCommandName: String? get() = null

  /**
   * Final, so no subclass can make this starter headless; the host always creates a frame.
   */
  final override val isHeadless: Boolean get() = false

  /**
   * The shared unattended preparation runs before the base class premain.
   */
  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    super.premain(args)
  }

  /**
   * UnattendedStarterUtil.start receives defaultPort and cliOptions before the base start runs, so
   * a subclass override of defaultPort takes effect here too.
   */
  override suspend fun start(args: List<String>) {
    // Long.toInt keeps only the low 32 bits; this value is the seed argument for every
    // decryptString call in this method.
    val seed = 95876210600483L.toInt()
    legacyCommandName?.let {
      logger.warn(decryptString(344327022, 344338426, seed) + it + decryptString(344327021, -344344653, seed))
    }
    UnattendedStarterUtil.start(defaultPort, args, cliOptions)
    super.start(args)
  }

  /**
   * Fires appFrameCreated inside a telemetry span, starts lifecycle statistics in a coroutine it
   * does not wait for, then runs the full command-line processing on the launch arguments with no
   * working directory.
   */
  override suspend fun openProjectIfNeeded(args: List<String>, app: Application, coroutineScope: CoroutineScope, publisher: AppLifecycleListener) {
    val seed = 101280851854528L.toInt()
    span(decryptString(-1228067448, -1228049469, seed)) {
      publisher.appFrameCreated(args)
    }

    coroutineScope.launch { LifecycleUsageTriggerCollector.onIdeStart() }

    val result = processExternalCommandLine(args, null)

    // The direct link is read before the exit code is checked; the !! throws NullPointerException
    // if the manager returns null.
    val link = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
    // The hook runs only after a successful run, bound to the application lifetime, so anything it
    // registers lives as long as the application.
    if (result.exitCode == 0) {
      onConnectionInitialized(application.getLifetime(), link)
    }
    // The result message goes to both the log and stdout, for example the startup error text built
    // by reportStartupException or the help text.
    result.message?.let {
      logger.info(it)
      println(it)
    }
    // Application.exit(force = true, exitConfirmed = true, restart = false) is queued with
    // invokeLater, so it runs on the UI thread after the work already posted there.
    if (result.exitCode != 0) {
      application.invokeLater {
        application.exit(true, true, false)
      }
    }
  }

  /**
   * Returning true routes later command lines to processExternalCommandLine.
   */
  override fun canProcessExternalCommandLine(): Boolean = true

  /**
   * Used when no -p option is given; subclasses override it to listen elsewhere by default.
   */
  open val defaultPort: PortSpec get() = PortDefaults.DEFAULT

  /**
   * Works in two phases. The first, inside a telemetry span, parses options, starts unattended
   * mode and prints links. The second runs the flag check, the optional dialog and the project
   * opening. A failure in unattended-mode startup or anywhere in the second phase becomes
   * CliResult(3, message), a parse problem becomes a help result, and success returns
   * CliResult.OK.
   */
  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val seed = 8480590317423L.toInt()

    // Writes the exception message and stack trace to stderr between two framing lines, logs the
    // exception by its type, and returns exit code 3 with the same text as the result message.
    fun reportStartupException(e: Throwable): CliResult {
      val reportSeed = 25677661112957L.toInt()
      val errorMessage = e.message
      val stackTrace = e.stackTraceToString()
      val msg = decryptString(1948328709, 1948321284, reportSeed) + errorMessage + decryptString(1948328708, -1948351808, reportSeed) + stackTrace
      System.err.println(decryptString(1948328711, 1948334659, reportSeed))
      System.err.println(msg)
      System.err.println(decryptString(1948328710, 1948332177, reportSeed))
      logStartupException(e)
      return CliResult(3, msg)
    }

    val commandLineParser = DefaultParser()

    // A parse failure returns help with an error instead of throwing, so openProjectIfNeeded sees
    // a non-zero result and exits.
    val cli = try {
      commandLineParser.parse(cliOptions, args.toTypedArray())
    }
    catch (e: ParseException) {
      return printHelpAndExitWithError(decryptString(1970105893, -1970099758, seed), cliOptions)
    }

    // If this option is present, help is returned with a non-OK result before any listener is
    // started.
    if (cli.hasOption(decryptString(1970105892, 1970104787, seed))) {
      return printHelpAndExitWithError(decryptString(1970105899, 1970089900, seed), cliOptions)
    }
    logger.info(decryptString(1970105898, 1970096621, seed))
    val manager = UnattendedModeManagerImpl.getInstance()

    // A value that is not a number makes toInt throw NumberFormatException out of this method
    // before the span starts.
    val portSpec = cli.getOptionValue('p')
      ?.let { FixedPort(it.toInt()) }
    ?: defaultPort

    // Without -l, listenHost stays null and initUnattendedMode receives null for the address.
    val listenHost = cli.getOptionValue('l')
      ?.let { InetAddress.getByName(it) }

    // Collects non-fatal notes about defaulted SSH values; prettyPrintLinks shows them together
    // with the links.
    val prettyPrintErrors = mutableListOf<String>()
    val host = getSshLinkHost(cli)
    host.error?.let { prettyPrintErrors.add(it) }

    val user = getSshLinkUser(cli)
    user.error?.let { prettyPrintErrors.add(it) }

    // toInt throws on text that is not a number rather than returning null, so this branch runs
    // only when the option is absent; in that case the note is recorded and port 22 is used.
    val port = if (cli.getOptionValue(decryptString(1970105897, 1970103594, seed))?.toInt() == null) {
      val err = decryptString(1970105896, 1970081936, seed)
      logger.trace(err)
      prettyPrintErrors.add(err)
      22
    }
    else {
      cli.getOptionValue(decryptString(1970105903, -1970081514, seed))?.toInt()!!
    }

    // Positional arguments are the first, a project path and a host path. With just ["cmd"] the
    // size is 1 and opening is skipped; ["cmd", "/p"] has size 2 and opens /p unless the skip flag
    // is present.
    val skipProjectOpening = cli.hasOption(decryptString(1970105902, -1970092940, seed)) || cli.args.size <= 1
    // error() throws IllegalStateException, which is not turned into a CliResult here.
    if (cli.args.size > 3) {
      error(decryptString(1970105901, 1970086107, seed))
    }

    // Relative paths resolve against the process working directory, so "proj" run from /home/u
    // becomes /home/u/proj; null stays null.
    val projectLink = ensureAbsolutePath(cli.args.getOrNull(1))
    val projectLinkHost = ensureAbsolutePath(cli.args.getOrNull(2))

    // The span covers unattended-mode startup and link output; makeCurrent is closed by use, and
    // the finally block ends the span on every path, including the early return.
    val tracer = TelemetryManager.getTracer(RDCT)
    val span = tracer.spanBuilder(decryptString(1970105906, -1970100034, seed))
      .startSpan()
    try {
      span.makeCurrent().use {
        // A failure here returns exit code 3 at once; the finally block still ends the span.
        val connectionDetails = try {
          manager.initUnattendedMode(listenHost, portSpec)
        }
        catch (t: Throwable) {
          return reportStartupException(t)
        }


        // The process id goes to stdout as well as the log.
        val pid = ProcessHandle.current().pid()
        println(decryptString(1970105911, 1970101315, seed) + pid)
        logger.info(decryptString(1970105910, 1970107551, seed) + pid)
        logger.info(decryptString(1970105909, -1970080434, seed) + connectionDetails.address.second)
        logger.info(decryptString(1970105908, -1970089075, seed) + connectionDetails.joinToken)
        val connectionLink = manager.remoteDevDirectLink()!!
        logger.info(decryptString(1970105915, -1970084372, seed) + connectionLink)
        // The IDE home path is logged and becomes the working directory inside the SSH link
        // details.
        val workingDir = PathManager.getHomePath()
        logger.info(decryptString(1970105913, -1970082725, seed) + workingDir)

        // SSH connection links
        if (projectLink != null) {
          logger.info(decryptString(1970105912, -1970087585, seed) + projectLink)
          // Host, port and user are the resolved or defaulted values from above. Both URLs come
          // from the same parameter map, are registered in LinkRegistry, and are then printed
          // together with the direct link and any notes.
          val sshLinkConnectionDetails = SshLinkConnectionDetails(workingDir, projectLink, host.value, port, user.value)
          val sshHttpConnectionLink = RemoteDevProtocolUtil.createHttpUrl(sshLinkConnectionDetails.toParams())
          logger.info(decryptString(1970105919, 1970088524, seed) + sshHttpConnectionLink)
          val sshGatewayConnectionLink = RemoteDevProtocolUtil.createGatewayUrl(sshLinkConnectionDetails.toParams())
          logger.info(decryptString(1970105918, 1970084664, seed) + sshGatewayConnectionLink)
          LinkRegistry.getInstance().registerLinks(sshHttpConnectionLink, sshGatewayConnectionLink)
          prettyPrintLinks(connectionLink, sshHttpConnectionLink, sshGatewayConnectionLink, prettyPrintErrors)
        }
        else {
          // Without a project path only the direct link is printed, with the same notes.
          logger.info(decryptString(1970105917, -1970106235, seed))

          prettyPrintLinks(connectionLink, null, null, prettyPrintErrors)
        }
      }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Throwable) {
      span.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      span.end()
    }

    // Unlike the first phase, any throwable here, including one from opening the project, is
    // turned into exit code 3.
    try {
      // The flag value is obtained through a reflectively resolved static call
      val packedArguments = ArgumentPacker.pack(decryptString(1970105916, -1970087636, seed))
      // The resolved method is called as a static method (null receiver) with the packed
      // arguments, and its result is cast to String?.
      val flagSource = ArgumentPacker.resolveMethod(-4212422666972400664L, 8480590317423L)
      val flagValue = try {
        flagSource.invoke(null, *packedArguments) as String?
      }
      catch (e: InvocationTargetException) {
        // The underlying exception is unwrapped so that reportStartupException reports the real
        // cause rather than the reflection wrapper.
        throw e.targetException
      }
      // Only a result that converts to exactly true shows the dialog; null or false skip it.
      val showDialog = UnattendedModeManagerImpl.toBooleanWithNumerics(flagValue) == true
      if (showDialog) {
        // invokeAndWait blocks this coroutine until the user closes the one-button dialog on the
        // UI thread.
        application.invokeAndWait {
          val dialogSeed = 15918709879630L.toInt()
          MessagesService.getInstance().showMessageDialog(project = null,
                                                          message = decryptString(-1561093573, 1561076264, dialogSeed),
                                                          title = decryptString(-1561093576, 1561069274, dialogSeed),
                                                          options = arrayOf(decryptString(-1561093574, 1561080062, dialogSeed)),
                                                          icon = null,
                                                          doNotAskOption = null)
        }
      }

      // When opening is skipped or there is no project path, welcome-frame display is postponed on
      // the UI thread and no project is opened.
      if (skipProjectOpening || projectLink == null) {
        application.invokeLater {
          LuxHostService.getInstance().postponeWelcomeFrameShowing()
        }
      }
      else {
        // Status renewal starts before openProject, so it is already running while the project
        // loads.
        UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()
        val project = manager.openProject(projectLink)

        // The host path is stored on the project even when it is null, that is, when no third
        // positional argument was given.
        project.putUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY,
                            projectLinkHost)

        val basePath = project.basePath
        logger.info(decryptString(1970105859, -1970107376, seed) + projectLink + decryptString(1970105858, -1970082106, seed) + basePath)
      }
    }

    catch (e: Throwable) {
      return reportStartupException(e)
    }

    return CliResult.OK
  }

  /**
   * Empty hook; openProjectIfNeeded calls it only after a successful run, passing the application
   * lifetime and the direct link.
   */
  protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) {

  }

  /**
   * An explicit option value returns with no note. Otherwise the host comes from
   * getSshHostAddress, and a successful detection still records a note that the caller shows. If
   * detection throws, the note stays null: IllegalStateException is logged as a warning and
   * anything else as an error. A fixed fallback value is used when no host was found.
   */
  private fun getSshLinkHost(commandLine: CommandLine): OptionWithError {
    val seed = 55945887217252L.toInt()
    var errorMessage: String? = null
    var hostName: String? = commandLine.getOptionValue(decryptString(356802317, -356800912, seed))
    if (hostName != null) {
      return OptionWithError(hostName)
    }
    try {
      hostName = getSshHostAddress()
      errorMessage = decryptString(356802318, 356805671, seed) + hostName + decryptString(356802319, 356779285, seed)
      logger.trace(errorMessage)
    }
    catch (e: IllegalStateException) {
      logger.warn(decryptString(356802304, -356795623, seed) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decryptString(356802305, -356808178, seed), e)
    }

    if (hostName == null) {
      hostName = decryptString(356802306, -356809178, seed)
    }
    return OptionWithError(hostName, errorMessage)
  }

  /**
   * Same resolution order as getSshLinkHost, using getUserName for the detected user name and a
   * fixed fallback value.
   */
  private fun getSshLinkUser(commandLine: CommandLine): OptionWithError {
    val seed = 96032969050761L.toInt()
    var errorMessage: String? = null
    var userName: String? = commandLine.getOptionValue(decryptString(-1795267602, -1795291758, seed))
    if (userName != null) {
      return OptionWithError(userName)
    }
    try {
      userName = getUserName()
      errorMessage = decryptString(-1795267607, 1795275046, seed) + userName + decryptString(-1795267608, -1795280770, seed)
      logger.trace(errorMessage)
    }
    catch (e: IllegalStateException) {
      logger.warn(decryptString(-1795267605, -1795271663, seed) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decryptString(-1795267606, 1795288904, seed), e)
    }

    if (userName == null) {
      userName = decryptString(-1795267595, -1795274305, seed)
    }
    return OptionWithError(userName, errorMessage)
  }

  /**
   * The ProcessCanceledException branch comes first because that class also implements
   * ControlFlowException. Neither control-flow case attaches the throwable to the log entry, while
   * every other exception is logged with its stack trace.
   */
  private fun logStartupException(t: Throwable) {
    val seed = 60574766784340L.toInt()
    when (t) {
      is ProcessCanceledException -> logger.error(decryptString(1451980329, 1451974251, seed))
      is ControlFlowException -> logger.error(decryptString(1451980330, -1451965455, seed))
      else -> logger.error(decryptString(1451980331, 1451976362, seed), t)
    }
  }


  /**
   * The two table fields must stay above cliPrefix and canonicalCommandName, because initializing
   * those calls decryptString; moving the fields below them would make decryptString read arrays
   * that are not yet set.
   */
  companion object {
    private val encodedStrings: Array<String?> = unpackStrings()

    /**
     * Holds the 62 decoded entries, one slot per entry of the packed table, filled lazily by
     * decryptString.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(62)

    @JvmField
    val cliPrefix: String = decryptString(-1884031778, -1884047384, 122571660746158L.toInt())

    @JvmField
    val canonicalCommandName: String = decryptString(-1884031777, -1884046027, 122571660746158L.toInt())

    @JvmStatic
    protected val logger = Logger.getInstance(UnattendedHostStarter::class.java)

    /**
     * Built once and shared by start and processExternalCommandLine.
     */
    val cliOptions: Options = buildNoLobbyStarterCliOptions()

    /**
     * Resolves against the current working directory; null input returns null.
     */
    private fun ensureAbsolutePath(path: String?): String? {
      if (path == null) return null
      return Paths.get(path).toAbsolutePath().toString()
    }

    // Splits the two encoded blobs into length-prefixed segments and unmasks each of them
    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(62)
      var count = 0
      var blob = "?k\u001e\u001d\u0008\u008f[jÐ(W-þ\u001f;³íF\u0000j\u0099aO®\u0015jiÒ_õê½'i^ëþ[Aåüjp±~\u0000\u000f*s¥\u0002|Lß6\u001f ù\u008da\u0098%\u0000\u001451m°½Ñ3É\u008a¯gÞ®tkj4TÍH\u0004@\u0007Ü\u000d\u0018Ü\u009ek>h<GÈ-\u008c½Ê\u0011ãäIº½Ø6õðwê0\u008aÃ£\u0005\u007fÂaìÈ¿\u0001¬\u0086>\u000cÂ³\u00ad\u001c\u007f\u0001ü\u000aÍ4þÃ\u009cM*8\u008e\u0086\u008e\u009büÃ{³?8 \u001c\u008aÞN\u0009Ü\u000dK¼Áóõ|07ïMNaÜ8Xô§Ó\u001dÔ-\"Aï75ó»zGöÏQÍ\u0089³\u001bV\u0016ØÈ\u0091\u0087UÖ\u0005kse\u0018DñR\u008cN\u009c¨á\u001eD\u009c}Æ%è\u001d!0y~\u000d\u0090\u0081ºT\u009a\u0088Ý©R\u009eù\u001b*\u0014\u009eúz}âB§ÎÅã¨\u0005Ô4õ\u0006s4gFF9\u0081KÆB~çl\u0018g\u0001\u0002\u008a§x=o#éº\$\u009cZ\\\u0002òÉÁGìa\u008bùÄÙKá\u009bâòµz\u0086m \u00ad\u0092G\u0005\u0098\u0083s\u000b Ç\u000fJ\\\u009e\u0095µ\u0086ûØ]g´>\u0083\u0086\u0000\u0000\u001a)Ýé°\u001e\u0089xþ\u000d\u009bç?¸»O\u001eºÑ|x ±\u008cjn¨\u0000\u0000\u0011*Èª»¬\u001eÂE`\u0092\$,ZÐ¼'¦\u0011/\u001f\u000aA¸A@®0ï.\u0083\u001b%\u0094\u0099£\u0013mmÆÉdN-\u0093á,\u008c\u000bÐ³Æ\u001dóñ`\u000cBmÿ\u0015_\u0096¡Ô´/1¢\u000ba÷\u009bFÓä6\u0084\u008eÔ£\u0000\u000a+{\u009d×òRW:ws\u000eAÅÀº;ðÛ¦\u0096L\u008ch²I\u0012`>´Ø£\u0004\u001aþKuLsG\"ð\u000cZó\u0012E\u0088®m\u009cær&,n \u0010ÚNC\u0081,B2|¾õq,ÜÒëy\u001dTí,¶7k7nFT\u0084àÖ\u0017k¥Tþ T\u0092]G?\u0098iY½ð\\-¬N¤<Üç=Y\u0018\u0013Eç\u0003¾]ÚJ´¢vM\u0084ê\u008f7\u001b\u0017\u0011¤\u0008\u008e´9\u0094\u00045<\u001e\u0019QÌ ©¢\u0082²×Ô¤\u000e\u0000\u0015ÛJYÉWÀ°\\\u008bÉl(\u0000\u0000\u0000\u000d\u001e\u0096k¶ Ô\u009a\"º÷ä,\u0089/Ex\u0004Biæ£d\u0090?\u000d5´\u009a\u0092cëKò]ý¡\u0095\u0014Ç\u0090ò\u0098Àt>!v÷Æ\u00880ãÜÖ\u009fÍ\u0092êY%a\u0009\u000cÝö¸~\u009c\u0099º-(ÙFrQã\u001d\u0091\u008d\u009e'\u0091Öì@JF\u000e\u0011J{u\u0083\u0082u¦\"{Ú½¦\u001dñ~ð\u0083\u00068Ío@0Ù¸\u0001bÅ*PN&Îu\\²cOG«ù\u0010\u0097\u0015\u0093ø4\u000bk\u0018áÛá\u009b\u0013üY<ô¬Ü\u0084Å\u0004È\u000eSQ±Á\u0005\u0009½Øè¬ºSØë\u008a\u000d\u009e\u009e{·¢ôÚ&²jù7³/¤´8ÛîÕS\u0002\u008eîÒ§Ö\u001c\u0018³ºQØ\u001e¸É=\u0019Ò1P¬\u0094ò´ñ'íìËu\u008btÆ\u0096g*k\u0088\u0015[\u0009l<ú\u0084ÿ\u001b©J+%\u0015@ë\u0091Ð\u0005÷\u008eO[\u0003ÀjK\u009fÀ\u0006¬«=¬\u0092ºÃ\u009cùêI»W\u0087ó»²¦ý\u008e-ÎÑãO\u0099\u008fÛúWX[\u008ew9÷\u000c¼\u0090ï¦B,Æ\u000aÉKò\u0088f=ÉQµ\u0085(bøæ:\u0001\u0089l)Å(\u0004\u0003\u008e\u0003ê\u0014üÍ\u001ae¾\u0006\\¬å\u000d\u0002\u0008ÝEMá²\u000b>\u0007/\u009fuvr3äíðÓ\u0086Äy\u0015~G\"Ç\u000b&kO§\u0080\u001e@) Eu\u001eæÇ·\u009c\u0013Á\u0093GÚp\u0012\u001dªy\u009fî\u001d\u0014)\u0017gåfý\u0095yO@ïï\u009d\u0004t\u009bÛ\u001eöª%a\u001eJÒ1ó\u009d>í\u0085}Ù\u008a¶/1sd\\R\u0016\u0098fï¹¼=\u000a{üC\u009bÐ\u0018\"\u0092ù\u000f\u0091\u0080W\u0014vøé§(\u007fÊt\u0092º\u0006/G\u0081\u0090Ás~Êý\u009bÇ\u0082\u0099\u0016\u0097ð0k©ùª¶ûø(°Ú£á°\u0015içàº¸eÕÔKû/Û×¹\u0082Æ1/\$\u0082ü¡þr{|\u00ad÷D\u009fÎWë(\u0005ôÁØ\u009c)Q]ÛÊ=ý\u0095}Ê^8\u008d£\u0083¶\u0008'`¢¨f×´\u000b÷\u0005.â\\\u009a¨"
      var blobLength = blob.length
      // The first segment has a fixed length of 4 and no length character; position starts at -1
      // so the first increment lands on index 0.
      var segmentLength = 4
      var position = -1
      var mask = 108
      var secondBlob = false
      while (true) {
        // After the first segment, this increment steps past the length character that precedes
        // each segment.
        position++
        val chars = blob.substring(position, position + segmentLength).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with mask xor a constant chosen by its column modulo 7. For
          // column 8, 8 % 7 = 1 selects 39, and with mask 108 the key is 108 xor 39 = 75.
          val shift = when (j % 7) {
            0 -> 115
            1 -> 39
            2 -> 82
            3 -> 81
            4 -> 111
            5 -> 40
            else -> 13
          }
          chars[j] = (chars[j].code xor (mask xor shift)).toChar()
        }
        result[count++] = String(chars).intern()
        position += segmentLength
        // While characters remain, the character at position gives the next segment's length.
        if (position < blobLength) {
          segmentLength = blob[position].code
          continue
        }
        // The loop switches blobs only once, so it ends after the second blob is used up.
        if (secondBlob) {
          break
        }
        blob = "±t\u000cÃ¥\u008dS\u00adh«\u0091@KÙK\u0080£\u000e\u001aC\u008dôîw\u0081\u0081Ñ§¹©2\u0017c\u008dë\u0004\u0003`\u0005]T¸\u00ad\u0012\u009c\u009eg}À÷\u009f\u0098\u0089\u000c\u0095Í«uQ\u008e\u0005d\u0000\u0011IÖùt\u0013Öè¼Ë\u0088\u0095Bàzh-F\u0003`~ß"
        blobLength = blob.length
        // The second blob starts with a fixed segment length of '+'.code, which is 43, and its own
        // mask of 87.
        segmentLength = '+'.code
        position = -1
        mask = 87
        secondBlob = true
      }
      return result
    }

    // Decodes a table entry on first use and caches the result
    private fun decryptString(id: Int, salt: Int, seed: Int): String {
      // XORs id, seed and a constant and keeps the low 16 bits; the result must fall within 0..61,
      // otherwise the array access throws.
      val index = (id xor seed xor 0xffffa94c.toInt()) and 0xffff
      // Decoding happens only on the first call for an index; later calls return the cached text
      // whatever salt or seed they pass.
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the first encoded character, mapped through substitute, is subtracted
        // from both starting keys.
        val offset = substitute(chars[0].code and 0xff)
        val mixed = salt xor seed
        // Subtraction wraps into 0..255; for example, a low byte of 10 with an offset of 30 gives
        // -20, which becomes 236. oddKey is built the same way from the second byte.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate rolling keys. After each character its key is
        // rotated right by 3 within 8 bits and XORed with the decoded character, so every
        // character depends on the earlier ones of the same parity. For example, rotating key 1
        // gives 0 or 32 = 32.
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    /**
     * Fixed byte map for 0..254. The caller masks its input to 0..255, so the else branch applies
     * only to 255, which maps to 44.
     */
    private fun substitute(value: Int): Int = when (value) {
      0 -> 108; 1 -> 162; 2 -> 96; 3 -> 26; 4 -> 153; 5 -> 136; 6 -> 186; 7 -> 249
      8 -> 50; 9 -> 179; 10 -> 57; 11 -> 211; 12 -> 105; 13 -> 232; 14 -> 216; 15 -> 138
      16 -> 47; 17 -> 36; 18 -> 197; 19 -> 61; 20 -> 43; 21 -> 126; 22 -> 215; 23 -> 154
      24 -> 32; 25 -> 5; 26 -> 75; 27 -> 10; 28 -> 205; 29 -> 98; 30 -> 223; 31 -> 240
      32 -> 51; 33 -> 144; 34 -> 157; 35 -> 236; 36 -> 140; 37 -> 104; 38 -> 66; 39 -> 208
      40 -> 187; 41 -> 55; 42 -> 90; 43 -> 192; 44 -> 246; 45 -> 63; 46 -> 76; 47 -> 102
      48 -> 120; 49 -> 62; 50 -> 97; 51 -> 129; 52 -> 183; 53 -> 175; 54 -> 139; 55 -> 191
      56 -> 106; 57 -> 94; 58 -> 86; 59 -> 214; 60 -> 241; 61 -> 92; 62 -> 67; 63 -> 82
      64 -> 23; 65 -> 178; 66 -> 200; 67 -> 13; 68 -> 101; 69 -> 156; 70 -> 69; 71 -> 235
      72 -> 167; 73 -> 160; 74 -> 121; 75 -> 119; 76 -> 38; 77 -> 169; 78 -> 59; 79 -> 95
      80 -> 220; 81 -> 222; 82 -> 158; 83 -> 110; 84 -> 30; 85 -> 181; 86 -> 89; 87 -> 188
      88 -> 201; 89 -> 141; 90 -> 58; 91 -> 64; 92 -> 142; 93 -> 203; 94 -> 34; 95 -> 133
      96 -> 145; 97 -> 77; 98 -> 117; 99 -> 189; 100 -> 247; 101 -> 254; 102 -> 237; 103 -> 176
      104 -> 81; 105 -> 84; 106 -> 195; 107 -> 184; 108 -> 229; 109 -> 39; 110 -> 1; 111 -> 207
      112 -> 194; 113 -> 48; 114 -> 227; 115 -> 163; 116 -> 152; 117 -> 217; 118 -> 45; 119 -> 252
      120 -> 72; 121 -> 71; 122 -> 21; 123 -> 198; 124 -> 155; 125 -> 209; 126 -> 79; 127 -> 230
      128 -> 210; 129 -> 41; 130 -> 239; 131 -> 0; 132 -> 11; 133 -> 164; 134 -> 177; 135 -> 250
      136 -> 224; 137 -> 131; 138 -> 8; 139 -> 49; 140 -> 150; 141 -> 146; 142 -> 29; 143 -> 125
      144 -> 6; 145 -> 190; 146 -> 85; 147 -> 233; 148 -> 244; 149 -> 165; 150 -> 93; 151 -> 130
      152 -> 115; 153 -> 134; 154 -> 180; 155 -> 173; 156 -> 12; 157 -> 107; 158 -> 228; 159 -> 24
      160 -> 52; 161 -> 213; 162 -> 116; 163 -> 127; 164 -> 83; 165 -> 2; 166 -> 113; 167 -> 193
      168 -> 219; 169 -> 171; 170 -> 7; 171 -> 3; 172 -> 33; 173 -> 103; 174 -> 124; 175 -> 137
      176 -> 78; 177 -> 255; 178 -> 238; 179 -> 9; 180 -> 248; 181 -> 161; 182 -> 19; 183 -> 88
      184 -> 170; 185 -> 221; 186 -> 4; 187 -> 199; 188 -> 27; 189 -> 185; 190 -> 60; 191 -> 132
      192 -> 245; 193 -> 123; 194 -> 14; 195 -> 56; 196 -> 206; 197 -> 212; 198 -> 234; 199 -> 202
      200 -> 242; 201 -> 243; 202 -> 22; 203 -> 99; 204 -> 15; 205 -> 151; 206 -> 118; 207 -> 253
      208 -> 114; 209 -> 42; 210 -> 18; 211 -> 122; 212 -> 111; 213 -> 100; 214 -> 128; 215 -> 225
      216 -> 147; 217 -> 148; 218 -> 159; 219 -> 25; 220 -> 112; 221 -> 28; 222 -> 54; 223 -> 231
      224 -> 37; 225 -> 135; 226 -> 17; 227 -> 143; 228 -> 20; 229 -> 172; 230 -> 109; 231 -> 70
      232 -> 73; 233 -> 166; 234 -> 196; 235 -> 35; 236 -> 16; 237 -> 91; 238 -> 218; 239 -> 53
      240 -> 168; 241 -> 226; 242 -> 46; 243 -> 182; 244 -> 31; 245 -> 74; 246 -> 68; 247 -> 80
      248 -> 87; 249 -> 149; 250 -> 65; 251 -> 174; 252 -> 251; 253 -> 204; 254 -> 40
      else -> 44
    }
  }
}
