package compose.components.form

/** Fields of the settings screen that can be brought into view and highlighted. */
enum class FormFields {
    Proxy,
    Account,
}
