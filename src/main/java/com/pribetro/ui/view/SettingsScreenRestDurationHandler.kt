/*
 * Keeps only the digits of typed input, shows them in the text state, and saves the parsed number
 * through the repository in a launched coroutine.
 */
package com.pribetro.ui.view

import androidx.compose.runtime.MutableState
import com.pribetro.preferences.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SettingsScreenRestDurationHandler(
    private val scope: CoroutineScope,
    private val restDurationText: MutableState<String>,
    private val repository: SettingsRepository
) : (String) -> Unit {
    override fun invoke(input: String) {
        val digits = input.filter { it.isDigit() }
        restDurationText.value = digits
        // Empty or overlong digit strings parse to null and save nothing; otherwise the value is
        // clamped, so "45" saves 30 and "0" saves 1.
        digits.toIntOrNull()?.let { minutes ->
            scope.launch { repository.setRestDuration(minutes.coerceIn(1, 30)) }
        }
    }
}
