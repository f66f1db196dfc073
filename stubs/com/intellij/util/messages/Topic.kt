// Stands in for the IDE platform's message bus topic: listeners subscribe for a lifetime, the host publishes to them.
package com.intellij.util.messages

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any> {
  private val listeners = CopyOnWriteArrayList<L>()

  fun subscribe(lifetime: Lifetime, listener: L) {
    listeners.add(listener)
    lifetime.onTermination { listeners.remove(listener) }
  }

  fun publish(event: L.() -> Unit) = listeners.forEach(event)
}
