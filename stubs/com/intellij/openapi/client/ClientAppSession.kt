// Stands in for the IDE platform's client session and its protocol-extension event.
package com.intellij.openapi.client

import com.jetbrains.rd.util.lifetime.Lifetime

interface ClientAppSession

interface ProtocolExtListener<T> {
  fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: T)
}
