package com.dorletra.chadafm

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaFormat
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorletra.chadafm.arabicFragment.ARContentAdapter
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/**
 * The host's part of running the app under Robolectric, for the README's start command (AppHost)
 * and the tests: it starts the stub server, registers pass-through audio decoders (Robolectric has
 * none), starts the manifest's launcher activity, follows the activities and services that the app
 * starts and stops, and acts on the screen as a user's finger. The app's own classes do the rest.
 */
class Device {
    val app = RuntimeEnvironment.getApplication()
    val activities = ArrayList<ActivityController<out Activity>>()
    val services = LinkedHashMap<String, ServiceController<out Service>>()
    val top: Activity get() = activities.last().get()

    init {
        StubServer.start()
        // An exception that no code catches on the main thread ends an Android app; here it fails the step.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        // Android creates the manifest's content providers as the app starts (Picasso's among them).
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java), it.authority)
        }
        // The streams' audio is MPEG: one decoder for it, which both players create by its name.
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mpeg") }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(DECODER).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build())
        // Hands each coded frame on as the 16-bit stereo PCM of its 1152 samples: its bytes, then silence.
        ShadowMediaCodec.addDecoder(DECODER, ShadowMediaCodec.CodecConfig(8192, 8192) { input, output ->
            val size = input.remaining()
            output.put(input).put(ByteArray(1152 * 4 - size))
        })
    }

    /** Opens the launcher activity, as a tap on the app's icon does. */
    fun launch(): Device {
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle()
        return this
    }

    private fun start(intent: Intent) {
        activities.lastOrNull()?.pause()?.stop()
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        activities.add(Robolectric.buildActivity(type, intent).setup())
    }

    /** Starts and stops what the app asked for since the last step. */
    private fun follow() {
        val shadow = shadowOf(app)
        generateSequence { shadow.nextStartedActivity }.forEach { start(it) }
        for (controller in activities.filter { it.get().isFinishing }) {
            val wasTop = controller === activities.last()
            activities.remove(controller)
            controller.pause().stop().destroy()
            if (wasTop) activities.lastOrNull()?.restart()?.resume()
        }
        // Stops before starts: a stop and a start in one step are buffering, then playing.
        generateSequence { shadow.nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
        generateSequence { shadow.nextStartedService }.forEach { intent ->
            val name = intent.component!!.className
            services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
            }.withIntent(intent).startCommand(0, 1)
        }
        services.values.filter { shadowOf(it.get()).isStoppedBySelf }.forEach { services.values.remove(it); it.destroy() }
    }

    /** Lets the app run for a moment: the main looper, its clock and the background threads. */
    fun step() {
        Thread.sleep(STEP)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP))
        follow()
    }

    fun settle(millis: Long = 3000) = until(millis) { false }

    /** Steps until [done] holds, for at most [millis] of the app's clock; tells whether it holds. */
    fun until(millis: Long = 15000, done: () -> Boolean): Boolean {
        repeat((millis / STEP).toInt()) { if (done()) return true else step() }
        return done()
    }

    fun click(id: Int) {
        top.findViewById<View>(id).performClick()
        settle()
    }

    fun tab(name: String) = click(TABS.getValue(name))

    /** The list that shows on the screen now. */
    fun list(): RecyclerView = views(top.window.decorView).filterIsInstance<RecyclerView>().first()

    /** Taps the Nth item (from 1) of the list that shows. */
    fun tap(n: Int) {
        val list = list()
        list.scrollToPosition(n - 1)
        until(2000) { list.findViewHolderForAdapterPosition(n - 1) != null }
        list.findViewHolderForAdapterPosition(n - 1)!!.itemView.performClick()
        settle()
    }

    fun back() {
        top.onBackPressed()
        settle()
    }

    /** Swipes the app away from the recent apps: services that outlive their task are told. */
    fun swipeAway() {
        services.values.toList().forEach { it.get().onTaskRemoved(Intent()) }
        settle(500)
    }

    fun notifications(): List<String> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}" }

    /** The activity on top, the texts that show, the items of the list that shows, the notifications. */
    fun screen(): String {
        val out = StringBuilder("== ${top.javaClass.simpleName}\n")
        for (view in views(top.window.decorView)) {
            if (view is TextView && view.text.isNotBlank()) out.append(view.text).append('\n')
            if (view is RecyclerView) {
                for (i in 0 until view.childCount) {
                    val item = view.getChildAt(i)
                    val texts = views(item).filterIsInstance<TextView>().joinToString(" ") { "${it.text}" }
                    out.append("[${view.getChildAdapterPosition(item) + 1}] ${texts.ifBlank { row(view, item) }}\n")
                }
            }
        }
        notifications().forEach { out.append("notification: $it\n") }
        return out.toString()
    }

    /** A tile that shows only a logo is named by the station of the adapter's row behind it. */
    private fun row(list: RecyclerView, item: View): String {
        val rows = list.adapter!!.javaClass.declaredFields.firstOrNull { it.name == "rows" } ?: return "(logo)"
        val row = (rows.apply { isAccessible = true }.get(list.adapter) as List<*>)[list.getChildAdapterPosition(item)]
        return "(logo) " + ((row as? ARContentAdapter.ContentRow)?.name ?: "")
    }

    /** The views that show, in drawing order, not looking inside lists. */
    private fun views(root: View): List<View> {
        if (!root.isShown) return emptyList()
        val found = arrayListOf(root)
        if (root is ViewGroup && root !is RecyclerView) {
            for (i in 0 until root.childCount) found.addAll(views(root.getChildAt(i)))
        }
        return found
    }

    fun screenshot(file: File) {
        val view = top.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        const val STEP = 20L
        const val DECODER = "passthrough.audio.mpeg"
        val TABS = mapOf("home" to R.id.navigation_home, "quran" to R.id.navigation_quran_radios,
            "countries" to R.id.navigation_countrys)
    }
}
