/*
 * Turns wired-plug and Bluetooth broadcasts into connect and disconnect calls on
 * HeadsetStateHolder, tagged "WIRED" or "BLUETOOTH" with a device name when available. ACL link
 * events only count when the adapter reports an A2DP or headset profile connected, while
 * headset-profile broadcasts carry their state directly.
 */
package com.pribetro.receiver

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pribetro.model.HeadsetStateHolder

// 监听有线耳机插拔、蓝牙连接/断开广播，驱动HeadsetStateHolder
class HeadsetReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        context ?: return
        intent ?: return

        // Any other action falls through with no effect.
        when (intent.action) {
            Intent.ACTION_HEADSET_PLUG -> handleWiredHeadset(intent)
            BluetoothDevice.ACTION_ACL_CONNECTED -> handleBluetoothConnected(context, intent)
            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> handleBluetoothProfileChanged(intent)
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> handleBluetoothDisconnected(context)
        }
    }

    @SuppressLint("MissingPermission")
    private fun handleWiredHeadset(intent: Intent) {
        // The value is -1 when the extra is absent, which matches neither branch, so the broadcast
        // is dropped; 0 means unplugged and 1 plugged.
        val state = intent.getIntExtra("state", -1)
        val name = intent.getStringExtra("name")
        when (state) {
            0 -> HeadsetStateHolder.onHeadsetDisconnected()
            1 -> HeadsetStateHolder.onHeadsetConnected("WIRED", name)
        }
    }

    @SuppressLint("MissingPermission")
    private fun handleBluetoothConnected(context: Context, intent: Intent) {
        // 检查是否有蓝牙音频设备（A2DP 或 HEADSET）
        val hasAudioOutput = isBluetoothAudioDeviceConnected(context)
        // If the ACL link arrives before any audio profile connects, nothing is reported here and
        // the later profile broadcast does the connect.
        if (hasAudioOutput) {
            val name = getConnectedDeviceName(intent)
            HeadsetStateHolder.onHeadsetConnected("BLUETOOTH", name)
        }
    }

    @SuppressLint("MissingPermission")
    private fun handleBluetoothDisconnected(context: Context) {
        // Any Bluetooth device, such as a watch, drops an ACL link, so only a Bluetooth session
        // whose audio profiles are no longer connected ends here.
        if (HeadsetStateHolder.currentState.deviceType == "BLUETOOTH" && !isBluetoothAudioDeviceConnected(context))
            HeadsetStateHolder.onHeadsetDisconnected()
    }

    @SuppressLint("MissingPermission")
    private fun handleBluetoothProfileChanged(intent: Intent) {
        // A missing state extra defaults to disconnected, so such a broadcast clears the holder.
        val state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)
        val name = getConnectedDeviceName(intent)
        // Intermediate states such as connecting or disconnecting match no branch and are ignored.
        when (state) {
            BluetoothProfile.STATE_CONNECTED ->
                HeadsetStateHolder.onHeadsetConnected("BLUETOOTH", name)
            BluetoothProfile.STATE_DISCONNECTED ->
                HeadsetStateHolder.onHeadsetDisconnected()
        }
    }

    @SuppressLint("MissingPermission")
    private fun isBluetoothAudioDeviceConnected(context: Context): Boolean {
        return try {
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = bluetoothManager?.adapter ?: return false
            // With no Bluetooth service or adapter, or with the adapter off, the answer is false
            // without querying profiles.
            if (!adapter.isEnabled) return false

            val a2dpState = adapter.getProfileConnectionState(BluetoothProfile.A2DP)
            val headsetState = adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
            // Either profile is enough, so a device connected only on the headset profile counts
            // even when A2DP is not connected.
            a2dpState == BluetoothProfile.STATE_CONNECTED ||
                    headsetState == BluetoothProfile.STATE_CONNECTED
        } catch (e: Exception) {
            // Any exception from the system service is treated as no audio connection.
            false
        }
    }

    @SuppressLint("MissingPermission")
    private fun getConnectedDeviceName(intent: Intent): String? {
        return try {
            // Both broadcasts carry the device that changed state.
            intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.name
        } catch (e: Exception) {
            // A failed lookup gives a null name, which is passed on to the holder as is.
            null
        }
    }
}
