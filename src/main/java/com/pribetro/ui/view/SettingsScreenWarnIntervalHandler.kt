/*
 * Keeps only the digits of typed input, shows them in the text state, and saves the parsed number
 * with setWarnInterval in a launched coroutine.
 */
package com.pribetro.ui.view

import androidx.compose.runtime.MutableState
import com.pribetro.preferences.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SettingsScreenWarnIntervalHandler(
    private val scope: CoroutineScope,
    private val warnIntervalText: MutableState<String>,
    private val repository: SettingsRepository
) : (String) -> Unit {
    override fun invoke(input: String) {
        val digits = input.filter { it.isDigit() }
        warnIntervalText.value = digits
        // No clamping here, so "0" or "999" is saved as typed; empty or overlong input saves
        // nothing.
        digits.toIntOrNull()?.let { minutes ->
            scope.launch { repository.setWarnInterval(minutes) }
        }
    }
}
