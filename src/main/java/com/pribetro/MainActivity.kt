/*
 * Main screen of the app: it asks for the runtime permissions, starts HeadsetMonitorService and
 * then shows two tabs in Compose. The usage tab reads the live connection from HeadsetStateHolder
 * and the stored totals and sessions from HeadsetRepository. The settings tab hands
 * SettingsRepository to SettingsScreen. Both repositories are fetched once in onCreate and passed
 * down, so the composables never look them up themselves.
 */
package com.pribetro

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pribetro.data.HeadsetRepository
import com.pribetro.model.HeadsetStateHolder
import com.pribetro.preferences.SettingsRepository
import com.pribetro.service.HeadsetMonitorService
import com.pribetro.ui.theme.EarCareTheme
import com.pribetro.ui.view.SettingsScreen
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * The permission request does not block, so the service starts at once, before the user has
     * answered. onCreate runs again each time the activity is recreated, so the service start is
     * repeated then as well.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 运行时权限：通知（API 33+）与蓝牙连接（API 31+）
        val permissions = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        // Below API 31 the list is empty and no dialog is shown. On API 33 or later both
        // permissions are asked in this order, notifications first.
        if (permissions.isNotEmpty()) requestPermissions(permissions.toTypedArray(), 0)

        HeadsetMonitorService.start(this)

        val headsetRepository = HeadsetRepository.getInstance(this)
        val settingsRepository = SettingsRepository.getInstance(this)
        setContent {
            EarCareTheme {
                Surface(Modifier.fillMaxSize()) {
                    // rememberSaveable keeps the chosen tab across activity recreation. Index 0 is
                    // usage and 1 is settings.
                    var tab by rememberSaveable { mutableIntStateOf(0) }
                    Column {
                        TabRow(selectedTabIndex = tab) {
                            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("使用情况") })
                            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("设置") })
                        }
                        // Only the selected tab is composed. Switching tabs disposes the other
                        // screen together with the flow collections it started.
                        if (tab == 0) HomeScreen(headsetRepository) else SettingsScreen(settingsRepository)
                    }
                }
            }
        }
    }
}

@Composable
private fun HomeScreen(repository: HeadsetRepository) {
    val state by HeadsetStateHolder.state.collectAsState()
    // remember keeps one Flow instance across recompositions. Without it, every recomposition
    // would build a new query flow and restart its collection at the initial value.
    val today by remember { repository.getTotalMinutesForDate(HeadsetRepository.todayKey()) }.collectAsState(0)
    val week by remember { repository.getTotalMinutesForCurrentWeek() }.collectAsState(0)
    val dailyTotals by remember { repository.getDailyTotalsForLastDays() }.collectAsState(emptyList())
    val sessions by remember { repository.getRecentSessions() }.collectAsState(emptyList())
    val scope = rememberCoroutineScope()
    // The formatter is built once per composition and yields month-day hour:minute in the device
    // locale.
    val timeFormat = remember { SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()) }

    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
        item {
            Text(
                if (state.isConnected) "当前耳机：${state.deviceType} ${state.deviceName.orEmpty()}"
                else "当前没有连接耳机",
                style = MaterialTheme.typography.titleMedium
            )
            Text("今日使用：$today 分钟")
            Text("本周使用：$week 分钟")
            Text("近 7 天", Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleMedium)
        }
        // One row per day, in the order the repository returns them.
        items(dailyTotals) { Text("${it.dateKey}：${it.total} 分钟") }
        item { Text("最近记录", Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleMedium) }
        items(sessions) {
            Text("${timeFormat.format(Date(it.startTime))} ${it.deviceType} ${it.deviceName.orEmpty()} ${it.durationMinutes} 分钟")
        }
        item {
            // clearAll is a suspend call, so it runs in the composition's scope and is cancelled
            // if HomeScreen leaves. Once it finishes, the collected flows re-emit and the lists
            // empty.
            Button(onClick = { scope.launch { repository.clearAll() } }, Modifier.padding(top = 16.dp)) {
                Text("清空记录")
            }
        }
    }
}
