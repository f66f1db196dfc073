/*
 * Suspend function object that makes sure the userProvidedDist directory exists, creating any
 * missing parents, and returns that path.
 */
package com.jetbrains.rdserver.unattendedHost

import kotlinx.coroutines.CoroutineScope
import java.nio.file.Files
import java.nio.file.Path

internal class UnattendedRegisterBackendLocationStarterProcessExternalCommandLineClosure2(
   private val userProvidedDist: Path
) : suspend (CoroutineScope) -> Path {

   override suspend fun invoke(scope: CoroutineScope): Path {
      // Succeeds when the directory already exists, but throws when the path exists as a
      // non-directory file.
      return Files.createDirectories(userProvidedDist)
   }
}
