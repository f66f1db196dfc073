/*
 * Prepares and starts a host session that runs without a user at the machine, driven by
 * command-line options. premain works out a UI-mode value for the session, applies it when it
 * differs from the current UI, and records that in needsToStoreNewUiInStart; start later reads
 * that flag, so premain must run first. start applies the initial configuration, parses the port
 * and address options, saves restart arguments, then initializes the mode inside a telemetry span
 * and prints the resulting link. Every literal text is rebuilt at run time by decryptString from a
 * packed table that is filled once when the object initializes.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ArgumentPacker
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.ports.PortSpec
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl

import io.opentelemetry.api.trace.StatusCode

import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options

object UnattendedStarterUtil {
  /**
   * Shared between premain, which sets it, and start, which reads it; nothing resets it.
   */
  private var needsToStoreNewUiInStart = false

  /**
   * Runs before start and always ends by switching the manager into unattended mode, whichever UI
   * branch was taken.
   */
  internal fun premain() {
    val key = 124534203119906L
    val newUiProperty = ArgumentPacker.pack(decryptString(-1626316560 - 29619, -1626316560 - 30161, key.toInt())).let {
      try {
        // The resolved method is invoked statically with the packed arguments, and an
        // InvocationTargetException is unwrapped so callers see the target's own exception.
        ArgumentPacker.resolveMethod(8919098767897841061L, key).invoke(null, *it)
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    } as String?
    var newUiValue = with(UnattendedModeManagerImpl) { newUiProperty.toBooleanWithNumerics() }
    // An explicit value from the property wins and is only logged; a null result falls through to
    // the config-directory check.
    if (newUiValue != null) {
      logger.info(decryptString(-1626316560 - 29620, 1626316560 + 39952, key.toInt()) + newUiValue +
                  decryptString(-1626316560 - 29617, 1626316560 + 56502, key.toInt()))
    } else {
      val productConfigurationDir = PathManager.getConfigDir()
      val finalNewUiFile = productConfigurationDir.resolve(decryptString(-1626316560 - 29618, -1626316560 - 28925, key.toInt()))
      // With no explicit value, the session defaults to true only when this file is missing from
      // the config directory; if the file exists, newUiValue stays null and no override happens.
      if (!Files.exists(finalNewUiFile)) {
        logger.info(decryptString(-1626316560 - 29624, -1626316560 - 34040, key.toInt()))
        newUiValue = true
      }
    }

    newUiValue?.let { sessionNewUiValue ->
      val isCurrentUi = ExperimentalUI.isNewUI() == sessionNewUiValue

      // the session value is applied only when it differs from the current UI
      if (!isCurrentUi) {
        // The override covers this session only; the flag makes start run its extra EDT step.
        NewUiValue.overrideNewUiForOneRemDevSession(sessionNewUiValue)
        needsToStoreNewUiInStart = true
      }
    }

    UnattendedModeManagerImpl.getInstance().setUnattendedMode(true)
  }

  /**
   * Makes up to three calls to the same resolved method, each with a pair of texts; the first call
   * happens only when shouldTrustAllProjects is set.
   */
  private fun setupInitialConfiguration() {
    val key = 105039575848790L
    logger.info(decryptString(-1855689060 + 5299, -1855689060 + 22358, key.toInt()))

    if (UnattendedModeManagerImpl.shouldTrustAllProjects) {
      ArgumentPacker.pack(decryptString(-1855689060 + 5298, 1855689060 - 35091, key.toInt()),
                          decryptString(-1855689060 + 5285, 1855689060 - 9234, key.toInt())).also {
        try {
          ArgumentPacker.resolveMethod(1302278096696921117L, key)
            .invoke(
              null, *it)
        }
        catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
    }

    ArgumentPacker.pack(decryptString(-1855689060 + 5284, 1855689060 - 16132, key.toInt()),
                        decryptString(-1855689060 + 5287, -1855689060 + 5602, key.toInt())).also {
      try {
        ArgumentPacker.resolveMethod(1302278096696921117L,
                                     key).invoke(null, *it)
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }
    ArgumentPacker.pack(decryptString(-1855689060 + 5286, -1855689060 + 24198, key.toInt()),
                        decryptString(-1855689060 + 5289, -1855689060 + 31457, key.toInt())).also {
      try {
        ArgumentPacker.resolveMethod(1302278096696921117L,
                                     key).invoke(null, *it)
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }
  }

  /**
   * With stopAtNonOption true, the first unrecognized token and everything after it go to getArgs,
   * so the returned array is the input minus the recognized options and their values.
   */
  internal fun stripRemoteDevArguments(args: List<String>): Array<String> {
    val parser = DefaultParser()
    val cliOptions = buildCommonRemoteModeCliOptions()
    return parser.parse(cliOptions, args.toTypedArray(), true).getArgs()
  }

  /**
   * @param [overrideOptionSet] replaces the common option set; when it is given,
   * parsing does not stop at the first unknown token
   */
  internal suspend fun start(defaultPort: PortSpec, args: List<String>, overrideOptionSet: Options? = null) {
    val key = 105571665408258L
    if (application.isHeadlessEnvironment()) {
      // Icons are activated only in a headless environment.
      IconManager.activate(null)
    }

    setupInitialConfiguration()
    CustomInstallPathHelper.checkPath()

    if (needsToStoreNewUiInStart) {
      // Runs UnattendedStarterUtilStartClosure2 on the EDT under any modality and suspends until
      // it finishes.
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement(), UnattendedStarterUtilStartClosure2())
    }

    val parser = DefaultParser()
    val cliOptions = overrideOptionSet ?: buildCommonRemoteModeCliOptions()
    // Stop-at-non-option is on only for the common set; an override set gets strict parsing, so an
    // unknown option there throws instead of being kept.
    val cl = parser.parse(cliOptions, args.toTypedArray(), overrideOptionSet == null)

    val portStr = cl.getOptionValue('p')
    // A given port replaces defaultPort; a non-numeric value throws NumberFormatException from
    // toInt.
    val port: PortSpec = portStr?.let { FixedPort(it.toInt()) } ?: defaultPort

    val addressStr = cl.getOptionValue('l')
    // getByName may resolve a host name, and an unknown one throws UnknownHostException.
    val address = addressStr?.let { InetAddress.getByName(it) }

    // Restart arguments start with one fixed entry, then get a flag and value pair for each of the
    // two options that was given, so a restart reuses the same address and port.
    val mainAppArgs = mutableListOf(decryptString(-1369288290 + 37743, -1369288290 + 32553, key.toInt()))
    cl.getOptionValue('l')?.let {
      mainAppArgs.addAll(listOf(decryptString(-1369288290 + 37742, 1369288290 - 27525, key.toInt()), it))
    }
    cl.getOptionValue('p')?.let {
      mainAppArgs.addAll(listOf(decryptString(-1369288290 + 37745, -1369288290 + 42042, key.toInt()), it))
    }
    Restarter.setMainAppArgs(mainAppArgs)

    val tracer = TelemetryManager.getTracer(RDCT)
    val span = tracer.spanBuilder(decryptString(-1369288290 + 37744, 1369288290 - 41787, key.toInt())).startSpan()
    // Cancellation is rethrown without marking the span as failed; any other throwable sets ERROR
    // before propagating, and finally ends the span on every path.
    try {
        span.makeCurrent().use {
          UnattendedModeManagerImpl.getInstance()
            .initUnattendedMode(address, port)
          // initUnattendedMode must leave a link behind; a null link throws here and the span is
          // marked as failed.
          val directLink = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!
          println(decryptString(-1369288290 + 37741, -1369288290 + 22413, key.toInt()) + directLink)
          logger.info(decryptString(-1369288290 + 37740, -1369288290 + 14072, key.toInt()) + directLink)
        }
    } catch (e: CancellationException) {
      throw e
    } catch (t: Throwable) {
      span.setStatus(StatusCode.ERROR)
      throw t
    } finally {
      span.end()
    }
  }

  /**
   * Builds two options, each with a long name, a description and one required argument, all
   * rebuilt from the string table.
   */
  internal fun buildCommonRemoteModeCliOptions(): Options {
    val key = 105972781060636L
    return Options().apply {
      addOption(
        Option.builder("").longOpt(decryptString(1242019320 - 45022, 1242019320 - 20194, key.toInt()))
          .desc(decryptString(1242019320 - 45023, 1242019320 - 26107, key.toInt())).hasArg()
          .argName(decryptString(1242019320 - 45024, -1242019320 + 17345, key.toInt())).build()
      )
      addOption(
        Option.builder("").longOpt(decryptString(1242019320 - 45017, -1242019320 + 16078, key.toInt()))
          .desc(decryptString(1242019320 - 45018, 1242019320 - 33334, key.toInt())).hasArg()
          .argName(decryptString(1242019320 - 45019, -1242019320 + 38858, key.toInt())).build()
      )
    }
  }

  // key bytes applied while unpacking the string table, cycled by char position
  private val packedStringKey = intArrayOf(6, 122, 60, 24, 104, 35, 5)

  // per-string key byte, selected by the low byte of the first packed char
  private val stringKeyTable = intArrayOf(
    106, 202, 54, 159, 143, 33, 52, 226, 139, 7,
    38, 151, 53, 134, 91, 191, 194, 168, 220, 104,
    58, 233, 76, 199, 150, 57, 123, 187, 108, 210,
    230, 186, 163, 24, 145, 245, 28, 43, 21, 160,
    69, 119, 112, 165, 173, 97, 55, 135, 188, 212,
    146, 1, 73, 207, 217, 216, 80, 127, 31, 116,
    128, 152, 148, 138, 209, 105, 103, 164, 83, 5,
    29, 129, 232, 17, 67, 110, 204, 77, 175, 46,
    101, 100, 118, 47, 231, 236, 192, 62, 195, 158,
    120, 11, 65, 72, 246, 142, 40, 184, 93, 180,
    81, 196, 126, 215, 34, 111, 13, 19, 198, 234,
    178, 79, 218, 200, 144, 225, 247, 94, 42, 183,
    170, 154, 251, 45, 136, 156, 32, 140, 238, 63,
    203, 96, 253, 130, 254, 125, 171, 4, 59, 86,
    213, 2, 82, 169, 35, 99, 121, 193, 149, 208,
    240, 25, 181, 0, 6, 41, 48, 137, 223, 228,
    39, 26, 75, 85, 166, 214, 189, 185, 141, 252,
    122, 89, 92, 88, 206, 117, 3, 87, 133, 16,
    60, 241, 147, 23, 50, 84, 155, 102, 30, 248,
    243, 114, 227, 250, 167, 51, 255, 177, 239, 36,
    9, 179, 12, 8, 205, 49, 132, 162, 78, 153,
    22, 172, 68, 124, 131, 244, 64, 235, 157, 37,
    90, 242, 61, 174, 14, 15, 44, 197, 66, 201,
    95, 115, 229, 113, 20, 98, 109, 221, 161, 176,
    211, 107, 182, 27, 219, 10, 237, 71, 70, 190,
    74, 249, 224, 18, 56, 222
  )

  /**
   * Must be declared after packedStringKey, because unpackStrings reads that array while this
   * initializer runs. The first call fills slots from 0 and returns the next free index, and the
   * second call appends from there; together they must stay within 32 slots.
   */
  private val packedStrings: Array<String?> = arrayOfNulls<String>(32).also { strings ->
    val count = unpackStrings("8\u008e§-¢oÔ/¸\u008aûe§}-\u0094\u00adlv^ce\u009a\u0016\u008c'\u0092\u0005W\u0017À¦Æ¹]\u0007¤¤/ôÛï>@ \u0088äàý;\u0010Q\u0099Ã¥\u000bdÅÆTü®Í÷\u000b\u0017\u00adÿ\u009cöË\u008e\u00914ª«©ÛPéw\u008auN&Z±RÏ\u0019!\u001cjüîzëÏ\u0080f2\u0090_|m\u0007øFÉ\u008e»¨\u0086s\u0000\u0000A\u0094\u0081À¹\u0093Áp\u001f½\u001a\u0008\u0084\u00071Ü\u0091\u0000)\u008d\$l\u0006ß\u007fÁÞ]E\u0085Ñ\u000e\u0005ÃC´gªT\u0091MD\u0015\u0083ù~q_Ú¦¯B§WÆ*\u0015C®\u0094Ü\u0010ÚT\u008e ;ÆÞ`8yº\u000d¿\u008cV4&ãZR8õt\u008f\u008ak\u0012Ó5o! ï¢\u001fX\u0007¥í üu¦²\u0090¡_À}Q»v\u0089öÅ\u0099à«vµO\u0096,Ñ\u0017\u0016\u009f\u0016\$Ã\u0094àv\u0080\u0094}ï\u0001Ý\u0084ùüp/À Î»\u0004%ÕÞ½ \u0080ãìoÿ¥\u000f\u0019Ak¦_\u0083nzúpÙÁO\u008d¦÷\u000b\u000cA-\u0081\u000fÂ_\u0083\u0005\u0001Ç\u0013\u0098\u0000&\u009cwGv´dåõÃ¦¤¸\u008aFH\u009eP]sþç\u008dfÎg%K+ªi\u0081Ü\u0019>¨xþ~\u0005?9ÔGø\u0000\u0000\u0000\u0003mê\u000a\u0002\u0095\u0014\u0002¬;\u0013\u001e¾J\u0001\u0096`Gùìó\\\u000c\u000fF\u0006\u009a²?F\u0000\u0000\u000b\u0013\u001býÑ=Üë\u007f\u0081\u0083H\u000bªNÊ{Û\u00897Õ\u001aÖ;\u0000\u0008\u0016D¥æ*aÂ\u008a!o8*¯\u009eH\u0097¬\u0009\u0080Ù °H=óÈ\u00ad°&*ÆÝ÷\u000bUÚ\u009bH4\u0015\u0014\u000e\u0004@më\u0005\u0004\$·}^\u0011\u0016\u0016\u001fj\u0019êiì\u0010%Îr\u0088Û\u0093dÍ", '\u0019', 8, strings, 0)
    unpackStrings("õ=Ê\u0082\u0000", '\u0004', 4, strings, count)
  }

  /**
   * Caches each decoded text by index, so every slot is decoded at most once.
   */
  private val decodedStrings = arrayOfNulls<String>(32)

  /**
   * Reads a run of length-prefixed entries from [data] into [strings] starting at [start];
   * returns the next free index.
   */
  private fun unpackStrings(data: String, firstLength: Char, mask: Int, strings: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength.code
    var offset = -1
    while (true) {
      offset++
      val chars = data.substring(offset, offset + length).toCharArray()
      for (index in chars.indices) {
        chars[index] = (chars[index].code xor (mask xor packedStringKey[index % 7])).toChar()
      }
      strings[count++] = String(chars).intern()
      offset += length
      if (offset >= data.length) {
        return count
      }
      length = data[offset].code
    }
  }

  private fun decryptString(id: Int, seed: Int, salt: Int): String {
    // Only the low 16 bits form the index, and they must land below 32, or the array access
    // throws.
    val index = (id xor salt xor -0x6be1) and 0xffff
    if (decodedStrings[index] == null) {
      val chars = packedStrings[index]!!.toCharArray()
      // The first packed char's low byte chooses a table value, which is subtracted from both
      // starting keys.
      val tableKey = stringKeyTable[chars[0].code and 0xff]
      val mixed = seed xor salt
      // The low byte of seed XOR salt starts the key for even positions and the next byte starts
      // the key for odd positions; a negative difference wraps into 0 to 255. For example, a low
      // byte of 10 with table value 20 gives -10 + 256 = 246.
      var evenKey = (mixed and 0xff) - tableKey
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - tableKey
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // This is an 8-bit rotate right by 3, XORed with the char just decoded, so each key
          // depends on the already decoded text. For example, key 1 rotates to 32 before the XOR,
          // and the final mask keeps the key within 0 to 255.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      decodedStrings[index] = String(chars).intern()
    }
    return decodedStrings[index]!!
  }

  /**
   * Used for messages by premain, setupInitialConfiguration and start, and named after this
   * object's class.
   */
  private val logger = Logger.getInstance(javaClass)
}
