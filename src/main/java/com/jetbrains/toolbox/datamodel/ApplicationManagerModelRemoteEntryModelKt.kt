/*
 * Extension functions map application quality and product overview data to model types, passing
 * each plain string and its translated counterpart to l10nMaybe; order is copied as is.
 */
@file:kotlinx.serialization.UseSerializers(serializerClasses = [FreshnessPeriod.Companion.FreshnessDateSerializer::class])

package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.i18n.l10nMaybe

fun ApplicationQuality.toModel(): ApplicationManagerModelApplicationQuality {
    return ApplicationManagerModelApplicationQuality(
        l10nMaybe(description, descriptionTranslated),
        l10nMaybe(name, nameTranslated),
        order
    )
}

fun ProductOverview.toModel(): ApplicationManagerModelProductOverview {
    return ApplicationManagerModelProductOverview(
        l10nMaybe(htmlDescription, htmlDescriptionTranslated),
        additionalLinks.map {
            ApplicationManagerModelAdditionalLink(
                it.type,
                l10nMaybe(it.name, it.nameTranslated),
                l10nMaybe(it.link, it.linkTranslated)
            )
        })
}
