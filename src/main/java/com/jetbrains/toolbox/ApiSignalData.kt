package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

/** For given list of releases input models filter out items which applicationType or build does not match given arguments
 */
internal fun List<ApplicationManagerModelLocalEntryModel>.filterByBuild(
  build: String,
  applicationType: String,
): List<ApplicationManagerModelLocalEntryModel> {
  val flowEnabled = OS.flowEnabled()
  val result = ArrayList<ApplicationManagerModelLocalEntryModel>()
  for (model in this) {
    if (!(model.feedItem.applicationType == applicationType && model.feedItem.build == build)) {
      continue
    }
    result.add(model)
    // the loop stops after the first match only when the flow flag is off
    if (!flowEnabled) {
      break
    }
  }
  return result
}
