// Stands in for the IDE platform's application: one EDT thread runs invokeLater and invokeAndWait
// (Dispatchers.EDT too), exit ends the process, and PathManager takes its folders from system properties.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import java.awt.GraphicsEnvironment
import java.nio.file.Path
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.io.path.createDirectories
import kotlin.system.exitProcess

interface ApplicationStarter {
  val isHeadless: Boolean get() = true
  fun premain(args: List<String>) {}
  suspend fun start(args: List<String>)
  fun canProcessExternalCommandLine(): Boolean = false
  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult = CliResult(1, null)
}

class Application internal constructor() {
  @Volatile
  private var edtThread: Thread? = null
  internal val edt = Executors.newSingleThreadExecutor { Thread(it, "EDT").also { thread -> edtThread = thread } }

  fun invokeLater(runnable: Runnable) = edt.execute(runnable)

  fun invokeAndWait(runnable: Runnable) {
    if (Thread.currentThread() === edtThread) runnable.run() else edt.submit(runnable).get()
  }

  /**
   * Ignores all three flags and ends the process with code 0, whereas the platform can ask for
   * confirmation or restart.
   */
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean): Unit = exitProcess(0)

  fun isHeadlessEnvironment(): Boolean = GraphicsEnvironment.isHeadless()
}

object ApplicationManager {
  private val application = Application()

  fun getApplication(): Application = application
}

private val edtDispatcher by lazy { ApplicationManager.getApplication().edt.asCoroutineDispatcher() }

val Dispatchers.EDT: CoroutineDispatcher get() = edtDispatcher

class ModalityState private constructor() {
  companion object {
    fun any() = ModalityState()
  }
}

/**
 * Adds nothing to the context here, unlike the platform, which carries the modality state.
 */
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

object PathManager {
  fun getHomePath(): String = dir("idea.home.path", "home").toString()

  fun getConfigDir(): Path = dir("idea.config.path", "config")

  fun getSystemDir(): Path = dir("idea.system.path", "system")

  private fun dir(property: String, name: String): Path =
    Path.of(System.getProperty(property) ?: "${System.getProperty("user.home")}/.remote-dev-server/$name").toAbsolutePath().createDirectories()
}
