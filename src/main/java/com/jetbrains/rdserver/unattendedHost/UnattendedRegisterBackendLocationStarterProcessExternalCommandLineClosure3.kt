package com.jetbrains.rdserver.unattendedHost

import kotlinx.coroutines.CoroutineScope
import java.nio.file.Files
import java.nio.file.Path

// Creates a symbolic link at linkPath pointing to the IDE home.
internal class UnattendedRegisterBackendLocationStarterProcessExternalCommandLineClosure3(
   private val linkPath: Path,
   private val ideHome: Path
) : suspend (CoroutineScope) -> Path {

   override suspend fun invoke(scope: CoroutineScope): Path {
      return Files.createSymbolicLink(linkPath, ideHome)
   }
}
