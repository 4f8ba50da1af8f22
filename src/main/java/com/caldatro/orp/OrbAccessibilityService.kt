/*
 * Runs the dictation orb as an accessibility overlay and remembers the last focused editable
 * field. A first tap checks the configuration, warms up the voice service and starts the
 * microphone foreground service. Recording to a cache file begins from the ready callback. A
 * second tap stops recording and uploads the file with its duration and the saved mode on a new
 * thread, then posts the outcome to the main thread. deliver saves the result to history and
 * either appends it to the field's text or shows it as a toast.
 */
package com.caldatro.orp

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.Toast
import java.io.File

/** The dictation orb over other apps: a tap records, a second types the result into the focused field. */
class OrbAccessibilityService : AccessibilityService() {
    private var api: VoiceApi? = null
    private var orb: ImageView? = null
    private var field: AccessibilityNodeInfo? = null
    private var recorder: MediaRecorder? = null
    private var recordingStarted = 0L
    /**
     * One fixed cache file, so each recording replaces the last.
     */
    private val audio by lazy { File(cacheDir, "dictation.m4a") }
    private val settings by lazy { getSharedPreferences("ilo_orp_settings", MODE_PRIVATE) }

    public override fun onServiceConnected() {
        api = VoiceApi(this)
        // The stored size is in dp; for example, 64 dp at density 2.0 gives 128 px.
        val size = (settings.getInt("bubble_size", 64) * resources.displayMetrics.density).toInt()
        val view = ImageView(this).apply { setImageResource(R.drawable.ic_ilo_orb); setOnClickListener { tap() } }
        // Not focusable, so the app below keeps its input focus.
        val params = WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        getSystemService(WindowManager::class.java).addView(view, params)
        orb = view
    }

    // Keeps the editable node of the last focused view: that is where the result is typed.
    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // Every focus event replaces the field; a non-editable or missing source sets it to null.
        if (event.eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED) field = event.source?.takeIf { it.isEditable }
    }

    private fun tap() {
        val api = api ?: return
        if (recorder != null) return finishRecording(api)
        api.configurationError()?.let { return show(it) }
        api.warmUp()
        // record runs only if the callback given to prepare reports success; the id is passed to
        // the foreground service started next.
        val id = MicSessionService.prepare { ok -> if (ok) record() else show("Microphone unavailable.") }
        startForegroundService(Intent(this, MicSessionService::class.java).putExtra(MicSessionService.REQUEST_ID, id))
    }

    private fun record() {
        @Suppress("DEPRECATION")
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(audio.path)
            prepare()
            start()
        }
        recordingStarted = SystemClock.elapsedRealtime()
        orb?.setColorFilter(Color.RED)
    }

    private fun finishRecording(api: VoiceApi) {
        stopRecording()
        // Measured after stopping: started at 10000 ms and stopped at 11500 ms gives 1500 ms.
        val elapsed = SystemClock.elapsedRealtime() - recordingStarted
        val mode = VoiceMode.saved(settings.getString("mode", null))
        val main = Handler(Looper.getMainLooper())
        Thread {
            val outcome = runCatching { api.execute(audio, elapsed, mode) }
            main.post { deliver(outcome) }
        }.start()
    }

    private fun deliver(outcome: Result<VoiceResult>) {
        val result = outcome.getOrElse { return show(it.message ?: it.toString()) }
        if (!result.speechDetected) return show("No speech detected.")
        VoiceHistory.save(this, result.result)
        // refresh returns false when the node is gone; the result is then shown as a toast, and it
        // is already in history either way.
        val target = field?.takeIf { it.refresh() } ?: return show(result.result)
        // An empty field reports its hint as text, so hint text counts as empty; "Note:" plus
        // "Hello." becomes "Note: Hello.".
        val before = if (target.isShowingHintText) "" else target.text?.toString().orEmpty()
        val text = if (before.isEmpty()) result.result else "$before ${result.result}"
        // ACTION_SET_TEXT replaces the whole text, which is why the old text is put in front.
        target.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT,
            Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text) })
    }

    private fun stopRecording() {
        // stop() throws when nothing was recorded yet; the recorder is released either way.
        recorder?.run { runCatching { stop() }; release() }
        recorder = null
        stopService(Intent(this, MicSessionService::class.java))
        orb?.clearColorFilter()
    }

    private fun show(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    override fun onInterrupt() {
        api?.cancel()
        MicSessionService.cancelPending()
    }

    override fun onDestroy() {
        onInterrupt()
        stopRecording()
        orb?.let { getSystemService(WindowManager::class.java).removeView(it) }
        super.onDestroy()
    }
}
