// Stands in for the IDE platform's message dialogs: prints the dialog and answers with its first option.
package com.intellij.openapi.ui.messages

import com.intellij.openapi.project.Project
import javax.swing.Icon

class MessagesService {
  fun showMessageDialog(project: Project?, message: String, title: String, options: Array<String>, icon: Icon?, doNotAskOption: Any?): Int {
    println("[$title] $message ${options.joinToString(prefix = "[", postfix = "]")}")
    return 0
  }

  companion object {
    private val instance = MessagesService()

    fun getInstance() = instance
  }
}
