// Stands in for the IDE platform's application lifetime: it lasts as long as the process.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.Application
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Never terminates, unlike the platform's application lifetime, which ends when the application is
 * disposed.
 */
fun Application.getLifetime(): Lifetime = Lifetime.Eternal
