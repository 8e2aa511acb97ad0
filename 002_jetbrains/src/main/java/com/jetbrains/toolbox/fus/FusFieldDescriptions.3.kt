package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.FieldListDescription

internal class FusFieldDescriptions {

  internal open class ToolAction : FieldListDescription() {
    var product by field(
      EventFields.StringValidatedByEnum(
        "productId",
        "product"
      )
    )
    var result by field(
      com.jetbrains.fus.reporting.schema.EventFields.String(
        "result",
        listOf("completed", "declined", "error")
      ))
  }

  internal open class ToolActionWithProgress : ToolAction() {
    var id by field(com.jetbrains.fus.reporting.schema.EventFields.Int("id"))
    var stage by field(
      com.jetbrains.fus.reporting.schema.EventFields.String(
        "stage",
        listOf("fetching-metadata", "downloading", "completed")
      )
    )
  }

  internal class MemoryPerformance : FieldListDescription() {
    var averageHeap by field(
      com.jetbrains.fus.reporting.schema.EventFields.StringValidatedByRegexp(
        "averageHeap",
        "os.version"
      )
    )
    // The remaining values share one validation rule
    var averageNonHeap by field(
      com.jetbrains.fus.reporting.schema.EventFields.StringValidatedByRegexp(
        "averageNonHeap",
        "personal.utilization.fraction"
      )
    )
    var maxHeap by field(
      com.jetbrains.fus.reporting.schema.EventFields.StringValidatedByRegexp(
        "maxHeap",
        "personal.utilization.fraction"
      )
    )
    var maxNonHeap by field(
      com.jetbrains.fus.reporting.schema.EventFields.StringValidatedByRegexp(
        "maxNonHeap",
        "personal.utilization.fraction"
      )
    )
  }

}
