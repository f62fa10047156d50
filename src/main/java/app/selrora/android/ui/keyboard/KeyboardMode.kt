/*
 * Lists the three keyboard modes: letters, numbers and emojis.
 */
package app.selrora.android.ui.keyboard

enum class KeyboardMode {
    LETTERS, NUMBERS, EMOJIS
}
