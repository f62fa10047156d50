/*
 * Three shift states, from lowercase through shifted to caps lock.
 */
package app.selrora.android.ui.keyboard

enum class ShiftState {
    LOWERCASE, SHIFTED, CAPS_LOCK
}
