package com.pribetro.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Represents a single headset usage session.
 */
@Entity(tableName = "headset_sessions")
data class HeadsetSession(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    
    val deviceType: String,           // Headset category
    val deviceName: String?,          // Friendly device name (e.g., "AirPods Pro", "Sony WH-1000XM5")
    val startTime: Long,              // Unix timestamp when session started
    val endTime: Long,                // Unix timestamp when session ended
    val durationMinutes: Int,         // Session duration in minutes
    val dateKey: String               // ISO date string "yyyy-MM-dd" for easy filtering
)
