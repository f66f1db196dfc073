/*
 * Suspend function object that shuts down the running application when invoked; its coroutine
 * scope argument is ignored.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.CoroutineScope

internal class UnattendedRegisterBackendLocationStarterStartClosure2 : suspend (CoroutineScope) -> Unit {

   override suspend fun invoke(scope: CoroutineScope) {
      // Exits the application: no confirmation, forced, no restart.
      ApplicationManager.getApplication().exit(false, true, false)
   }
}
