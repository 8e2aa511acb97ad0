package com.jetbrains.toolbox.i18n

import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import org.xnap.commons.i18n.I18nFactory

class ModelMessagesTest {
    // the call setupLocale makes (I18nKt itself does not load here: its string table is empty)
    @Test
    fun `gettext finds the program's message bundle of the chosen language`() {
        val i18n = I18nFactory.getI18n(I18N::class.java, Locale("ru"), I18nFactory.READ_PROPERTIES)
        assertEquals<Class<*>>(Messages_ru::class.java, i18n.resources.javaClass)
    }
}
