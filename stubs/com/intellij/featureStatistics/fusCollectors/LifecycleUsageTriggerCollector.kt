// Stands in for the IDE platform's usage-statistics collector; it collects nothing.
package com.intellij.featureStatistics.fusCollectors

object LifecycleUsageTriggerCollector {
  fun onIdeStart() {}
}
