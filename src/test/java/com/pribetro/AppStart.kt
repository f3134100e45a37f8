/*
 * Starts the whole app under Robolectric as a runnable demo rather than a check. It follows the
 * system's order: providers first, then the activity, then the service the activity asked for. It
 * then renders the window to a PNG and prints the title and text of the first posted notification.
 */
package com.pribetro

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import com.pribetro.service.HeadsetMonitorService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start, not a test: Robolectric stands in for the phone. It launches MainActivity as
 * the launcher does, creates the manifest's providers and the service it started as the system would, saves the window as
 * target/app-start.png and prints the ongoing notification.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // The system creates the manifest's providers (androidx.startup: WorkManager) at process start.
        RuntimeEnvironment.getApplication().contentResolver
            .acquireContentProviderClient("com.pribetro.androidx-startup")?.close()
        // setup() drives the activity through create, start and resume, so onCreate's permission
        // request and service start have run.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This is the Intent recorded by HeadsetMonitorService.start during onCreate. Robolectric
        // only records it and does not create the service.
        val started = shadowOf(activity.application).nextStartedService
        // Only create() is called, so onStartCommand never runs for this service.
        val service = Robolectric.buildService(HeadsetMonitorService::class.java, started).create().get()
        // Runs the main-looper work queued within one second, so composition and the service's
        // first notification post happen before the capture.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))

        val view = activity.window.decorView
        // The bitmap uses the decor view's laid-out size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory of the test run.
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // first() throws if the service has posted nothing by now.
        val notification = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications.first()
        println("Ongoing notification: " + notification.extras.getCharSequence("android.title") +
            " - " + notification.extras.getCharSequence("android.text"))
        println("Screen saved: target/app-start.png")
    }
}
