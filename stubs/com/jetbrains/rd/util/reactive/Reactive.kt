// Stands in for the IDE platform's rd reactive list and property, kept in memory.
package com.jetbrains.rd.util.reactive

import java.util.concurrent.CopyOnWriteArrayList

class ViewableList<T> : MutableList<T> by CopyOnWriteArrayList()

class Property<T>(@Volatile var value: T) {
  fun set(newValue: T) {
    value = newValue
  }
}
