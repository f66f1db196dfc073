/*
 * Mirrors per-client port forwarding events into the tab's UI state. Each listener callback first
 * drops non-user TCP ports. It then finds the matching ForwardedPortUiData row through
 * findForwardedPortUiDataForPort, which searches one of three lists in the state chosen by the
 * port's configuration. The callback then adds or removes a row or writes to that row's
 * properties. Log text comes from a string table in the companion: init fills encryptedStrings
 * when the class loads, and decryptString decodes entries on demand and caches them in
 * decryptedStrings.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import javax.swing.Icon

/**
 * The lifetime is handed to the factory for every row created in portAdded, and state is the
 * shared tab model that all callbacks read and write.
 */
internal class PortForwardingTabStateUpdater(
  private val lifetime: Lifetime,
  private val state: PortForwardingTabState) : PerClientPortListener {

  override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
    // Each callback starts with this same filter, so non-user TCP ports never reach the tab.
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    // ignore state updates while saving
    if (state.isSaving) return

    // If a matching row exists, nothing is added, so repeated portAdded events for one port leave
    // a single row. Only portAdded checks isSaving; removals and property changes still apply
    // while saving.
    findForwardedPortUiDataForPort(port)?.also {
      // UI Data for this port already exists.
      return
    }

    val portData: ForwardedPortUiData = ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port)
    state.addForwardedPort(portData)
  }

  override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val portData = findForwardedPortUiDataForPort(port)
    // An unknown port is only logged, so removing a port twice is harmless.
    if (portData == null) {
      logger.info(decryptString(-1912746751, -1912745009, 5538595047602L.toInt()))
      return
    }
    state.removeForwardedPort(portData)
  }

  override fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val portData = findForwardedPortUiDataForPort(port) ?: return
    // A null name is stored as an empty string, whereas tooltipChanged passes a null tooltip
    // through as-is.
    portData.nameProperty.set(newName ?: "")
  }

  override fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val portData = findForwardedPortUiDataForPort(port) ?: return
    portData.descriptionProperty.set(newDescription ?: "")
  }

  override fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    // A null icon is ignored, so the row keeps its previous icon.
    if (newIcon == null) return
    val portData = findForwardedPortUiDataForPort(port) ?: return
    portData.statusProperty.icon.set(newIcon)
  }

  override fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val portData = findForwardedPortUiDataForPort(port) ?: return
    portData.tooltipProperty.set(newTooltip)
  }

  override fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val portData = findForwardedPortUiDataForPort(port)
    if (portData == null) {
      logger.info(decryptString(207980745, 207993360, 58480482700667L.toInt()))
      return
    }
    // Nothing in this listener sets read-only back to false. The reason replaces the tooltip even
    // when it is null.
    portData.isReadOnlyProperty.set(true)
    portData.tooltipProperty.set(reason)
  }

  override fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val data = findForwardedPortUiDataForPort(port) ?: return
    // The exposed URL goes into the local-port column of the row.
    data.localPortValueProperty.set(newUrl)
  }

  override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    val portData = findForwardedPortUiDataForPort(port)
    // The state update is skipped silently when no row matches.
    portData?.updateStateDependentData(newState)
  }

  private fun findForwardedPortUiDataForPort(port: ForwardedPort): ForwardedPortUiData? {
    // Order matters: the per-client reversed check comes before the exposed check, so a
    // configuration that satisfies both is searched in reverseForwardPorts.
    val portList: ViewableList<ForwardedPortUiData> = when {
      port.configuration.isPerClientReversedForwardedPort() -> state.reverseForwardPorts
      port.configuration.isExposedPort() -> state.exposedPorts
      else -> state.directForwardPorts
    }
    // The first matching row wins. In the remote-port check, the column text is parsed as an
    // integer, so "8080" matches a port whose targetPortNumber is 8080, and non-numeric text never
    // matches.
    val portData = portList.firstOrNull {
      it.forwardedPortProperty.value?.targetPortNumber?.equals(port) == true ||
      it.remotePortValueProperty.value.toIntOrNull() == port.targetPortNumber
    }
    // Both pieces of the log message share one key. Every lookup is logged, including misses,
    // where the name and port are null.
    val stringKey = 97328708599546L.toInt()
    logger.info(decryptString(454720325, -454708498, stringKey) + portData?.name +
                decryptString(454720324, 454716602, stringKey) + portData?.forwardedPortProperty?.value)
    return portData
  }

  companion object {
    // per-position masks used when unpacking the string table
    private val unpackMasks = intArrayOf(39, 63, 72, 67, 109, 2, 5)

    // key offset chosen by the first character of an encrypted string
    private val keyOffsets = intArrayOf(
      160, 246, 236, 190, 97, 3, 73, 196, 217, 156,
      130, 201, 163, 209, 157, 92, 40, 145, 86, 36,
      109, 61, 180, 55, 17, 203, 99, 238, 214, 14,
      197, 41, 152, 65, 166, 83, 140, 67, 110, 5,
      231, 144, 74, 59, 78, 2, 38, 0, 85, 100,
      237, 94, 108, 62, 90, 68, 158, 123, 211, 133,
      26, 229, 71, 249, 248, 244, 51, 173, 228, 164,
      118, 52, 251, 143, 13, 162, 119, 241, 121, 57,
      219, 159, 175, 206, 24, 91, 212, 106, 107, 114,
      56, 184, 135, 142, 102, 37, 252, 139, 224, 10,
      168, 69, 46, 207, 178, 117, 63, 103, 82, 148,
      124, 239, 9, 53, 192, 72, 129, 138, 250, 113,
      147, 45, 35, 165, 225, 70, 39, 189, 222, 204,
      1, 126, 64, 182, 210, 171, 8, 50, 104, 111,
      154, 200, 98, 141, 58, 29, 186, 48, 66, 23,
      22, 232, 20, 188, 96, 43, 18, 181, 31, 80,
      42, 151, 155, 187, 21, 30, 191, 19, 128, 150,
      136, 202, 116, 125, 49, 230, 194, 174, 234, 101,
      220, 245, 88, 183, 32, 185, 115, 167, 77, 172,
      16, 227, 218, 79, 60, 105, 199, 12, 215, 176,
      127, 95, 15, 221, 25, 11, 213, 243, 193, 134,
      34, 81, 54, 198, 89, 223, 216, 153, 75, 255,
      226, 93, 161, 131, 177, 120, 233, 247, 235, 253,
      47, 122, 27, 137, 6, 112, 44, 169, 240, 254,
      76, 28, 242, 33, 4, 132, 7, 146, 205, 195,
      179, 87, 170, 84, 208, 149)

    /**
     * Both tables have 13 slots, and a slot in decryptedStrings caches the decoded form of the
     * same slot in encryptedStrings.
     */
    private val encryptedStrings = arrayOfNulls<String>(13)
    private val decryptedStrings = arrayOfNulls<String>(13)

    init {
      // The first call returns the next free slot, and the second call continues filling from that
      // slot.
      val count = unpackStrings("|d\u0013\u00186Y^|\u0000\u0000\u0000\u0000\u0000\u001d\u001a\u0081àÁ=à\u00ad\u0088â@t3ü,ð\u009cã5a«Û\u0085'e\u008bØJ;\u0016+{\u0016Î9¥¯\u0014\u0008E\"\u0009YÇÖÆù\u0002§Ð1ç\u0008ÚÙl\u00ad\u001dÓ\u0011Ïß_ææ+,9PH~2ï\u0019\u0000\u0000\u0016_Ã\u008cÌ¤{\u0004Æ +l·»\u0006\u009b\u000er:2ÏüP", 8, 123, 0)
      unpackStrings("\u0085´F\u0019\u0014Ü\u0017w4{Î\u0098\u001b\u0000", 13, 73, count)
    }

    private val logger = Logger.getInstance(PortForwardingTabStateUpdater.Companion::class.java)

    // Splits a packed segment into length-prefixed chunks and unmasks each one into the string table.
    private fun unpackStrings(source: String, firstLength: Int, key: Int, start: Int): Int {
      var index = start
      var length = firstLength
      // Starting at -1 lets the increment put the first chunk at offset 0. After each chunk,
      // position lands on the next length char and the increment skips it.
      var position = -1
      while (true) {
        position++
        val chars = source.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (key xor unpackMasks[j % 7])).toChar()
        }
        encryptedStrings[index++] = String(chars).intern()
        position += length
        // Returns one past the last slot written.
        if (position >= source.length) return index
        length = source[position].code
      }
    }

    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The slot index comes from id, key and a constant, masked to 16 bits. It must fall below 13
      // or the array access fails.
      val index = (id xor key xor 0x45b5) and 0xffff
      val cached = decryptedStrings[index]
      if (cached != null) return cached

      val chars = encryptedStrings[index]!!.toCharArray()
      // The low byte of the first character selects the offset from keyOffsets.
      val offset = keyOffsets[chars[0].code and 0xff]
      val mixed = seed xor key
      // Even and odd positions use separate rolling keys taken from the low and high bytes of seed
      // xor key, each reduced by the offset and wrapped into 0..255. For example, a byte of 10
      // with an offset of 30 gives 236.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits, XORed with the just-decoded character and
          // masked to a byte. Each key therefore depends on the earlier output, so characters must
          // be decoded in order.
          evenKey = ((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code and 0xff
        }
      }
      // The result is cached, so later calls with the same index return at once.
      val result = String(chars).intern()
      decryptedStrings[index] = result
      return result
    }
  }
}
