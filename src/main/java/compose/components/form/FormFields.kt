/*
 * Enumerates two form field kinds; declaration order fixes each constant's ordinal.
 */
package compose.components.form

enum class FormFields {
    Proxy,
    Account,
}
