// Stands in for the IDE platform's rd lifetimes: when a definition terminates, its actions run and its coroutine scope is cancelled.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.util.concurrent.CopyOnWriteArrayList

open class Lifetime {
  protected val terminationActions = CopyOnWriteArrayList<() -> Unit>()
  val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  fun onTermination(action: () -> Unit) {
    terminationActions.add(action)
  }

  companion object {
    val Eternal = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() {
    coroutineScope.cancel()
    // Runs actions in registration order, unlike rd, which runs them in reverse.
    terminationActions.forEach { it() }
  }
}
