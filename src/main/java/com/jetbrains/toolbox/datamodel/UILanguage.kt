/*
 * Serializable UI languages, each tied to a Locale. title gives the language's name in its own
 * locale with the first letter title-cased, and toString gives the language tag, such as pt-BR for
 * PT_BR, while JSON uses the constant's name.
 */
package com.jetbrains.toolbox.datamodel

import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
enum class UILanguage(val locale: Locale) {
    EN(Locale.ENGLISH),
    DE(Locale.GERMAN),
    ES_ES(Locale.forLanguageTag("es-ES")),
    FR(Locale.FRENCH),
    JA(Locale.JAPANESE),
    KO(Locale.KOREAN),
    PT_BR(Locale.forLanguageTag("pt-BR")),
    RU(Locale.forLanguageTag("ru")),
    ZH_CN(Locale.SIMPLIFIED_CHINESE);

    // The language's own name for itself
    val title: String
        get() = locale.getDisplayName(locale).replaceFirstChar { it.titlecase(locale) }

    override fun toString(): String = locale.toLanguageTag()
}
