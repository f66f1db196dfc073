// Stands in for the IDE platform's projects: opening one records it with its base path and user data.
package com.intellij.openapi.project

import com.intellij.openapi.util.Key
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Project(val basePath: String?) {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> getUserData(key: Key<T>): T? = userData[key] as T?
}

class ProjectManager {
  val openProjects = CopyOnWriteArrayList<Project>()

  /**
   * Never fails or returns null, unlike the platform's, which returns null when opening fails.
   */
  fun loadAndOpenProject(filePath: String): Project =
    Project(Path.of(filePath).toAbsolutePath().normalize().toString()).also { openProjects.add(it) }

  companion object {
    private val instance = ProjectManager()

    fun getInstance() = instance
  }
}
