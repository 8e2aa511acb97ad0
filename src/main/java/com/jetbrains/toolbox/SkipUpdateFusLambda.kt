/*
 * Returns a callback that fills a ToolActionFromTo record with the item's application type, the
 * installed root build as the origin and the skipped remote build as the target.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionFromTo

fun skipUpdateFusLambda(
    item: LocalFeedItem,
    local: ApplicationManagerModelLocalEntry,
    skipItem: RemoteFeedItem
): (ToolActionFromTo) -> Unit = {
    it.product = item.applicationType
    it.from = local.rootItem.build
    it.to = skipItem.build
}
