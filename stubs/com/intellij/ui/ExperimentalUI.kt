// Stands in for the IDE platform's UI choice: the new UI is on when early-access-registry.txt in the config dir says so.
package com.intellij.ui

import com.intellij.openapi.application.PathManager
import java.nio.file.Files

object ExperimentalUI {
  private const val KEY = "ide.experimental.ui"

  private val registryFile get() = PathManager.getConfigDir().resolve("early-access-registry.txt")

  fun isNewUI(): Boolean = Files.exists(registryFile) && Files.readAllLines(registryFile).zipWithNext().contains(KEY to "true")

  fun setNewUIInternal(newUI: Boolean) {
    Files.writeString(registryFile, "$KEY\n$newUI\n")
  }
}

object NewUiValue {
  @Volatile
  private var sessionValue: Boolean? = null

  fun overrideNewUiForOneRemDevSession(value: Boolean) {
    sessionValue = value
  }

  fun isEnabled(): Boolean = sessionValue ?: ExperimentalUI.isNewUI()
}

object IconManager {
  /**
   * Does nothing here; the platform's installs the given icon manager.
   */
  fun activate(iconManager: Any?) {}
}
