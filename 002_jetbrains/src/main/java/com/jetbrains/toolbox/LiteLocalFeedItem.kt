package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File

/**
 * An installed tool: its feed entry and the folder it lives in.
 */
interface LiteLocalFeedItem {
    val feedItem: RemoteFeedItem

    val applicationDir: File
}
