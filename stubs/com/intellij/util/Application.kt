// Stands in for the IDE platform's application accessor and restarter.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

val application: Application get() = ApplicationManager.getApplication()

object Restarter {
  @Volatile
  private var mainAppArgs: List<String> = emptyList()

  fun setMainAppArgs(args: List<String>) {
    mainAppArgs = args
  }
}
