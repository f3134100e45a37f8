/*
 * Edits the stored reminder settings: two numeric fields and two switches, all written back
 * through SettingsRepository in coroutines. The screen waits for settingsFlow to emit before it
 * composes anything. The switches always show the stored values. The text fields keep their own
 * state, seeded from the first settings that arrive.
 */
package com.pribetro.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pribetro.preferences.AppSettings
import com.pribetro.preferences.SettingsRepository
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(repository: SettingsRepository) {
    // The fields start from the stored settings, so nothing is shown until they are read.
    val settings by repository.settingsFlow.collectAsState(initial = null as AppSettings?)
    // While settingsFlow has not emitted, this returns before the later remember calls. Those
    // calls are only reached once current exists, so their seed values are never null.
    val current = settings ?: return
    val scope = rememberCoroutineScope()
    // These remember calls have no keys, so the text keeps what the user typed and does not follow
    // later stored values. After "3a00" is typed, the field shows "300" while the store holds 240.
    val warnIntervalText = remember { mutableStateOf(current.warnIntervalMinutes.toString()) }
    val restDurationText = remember { mutableStateOf(current.restDurationMinutes.toString()) }
    val numbers = KeyboardOptions(keyboardType = KeyboardType.Number)

    Column(Modifier.padding(16.dp)) {
        OutlinedTextField(
            value = warnIntervalText.value,
            onValueChange = SettingsScreenWarnIntervalHandler(scope, warnIntervalText, repository),
            label = { Text("提醒间隔（分钟）") },
            keyboardOptions = numbers
        )
        OutlinedTextField(
            value = restDurationText.value,
            onValueChange = SettingsScreenRestDurationHandler(scope, restDurationText, repository),
            label = { Text("休息时长（分钟）") },
            keyboardOptions = numbers
        )
        // checked comes from the stored settings, so a switch only flips after the write reaches
        // settingsFlow and it emits again.
        SwitchRow("通知提醒", current.enableNotification) { scope.launch { repository.setEnableNotification(it) } }
        SwitchRow("振动", current.enableVibrate) { scope.launch { repository.setEnableVibrate(it) } }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(top = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
