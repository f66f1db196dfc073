package com.jetbrains.rdserver.unattendedHost

import com.intellij.ui.ExperimentalUI
import com.intellij.ui.NewUiValue
import kotlinx.coroutines.CoroutineScope

// Stores the UI that premain chose for this session, so that the next start finds the choice.
internal class UnattendedStarterUtilStartClosure2 : suspend (CoroutineScope) -> Unit {

   override suspend fun invoke(scope: CoroutineScope) {
      // Writes whatever NewUiValue reports at this moment, so it must run after that value is
      // settled.
      ExperimentalUI.setNewUIInternal(NewUiValue.isEnabled())
   }
}
