/*
 * Pairs a remote feed item with the directory holding its files.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File

interface LiteLocalFeedItem {
    val feedItem: RemoteFeedItem

    val applicationDir: File
}
