// Stands in for the IDE platform's user-data key.
package com.intellij.openapi.util

class Key<T>(val name: String) {
  companion object {
    fun <T> create(name: String) = Key<T>(name)
  }
}
