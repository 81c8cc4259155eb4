/*
 * Runs a phone remote for TVs on the local network. It finds TVs by DNS-SD, keeps a saved device
 * list in shared preferences, pairs with a code shown on the TV, then sends keys, text and launch
 * links over a live connection. Three screens share one root view, and show() rebuilds it from
 * scratch whenever the screen changes or new data arrives. Worker threads and network callbacks
 * hand results back through the main-looper handler, checked against gen. onStart and onStop tie
 * discovery and the remote link to the activity being visible.
 */
package com.zennelin.tvremote

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.IOException
import java.net.Inet4Address
import kotlin.collections.ArrayDeque

/**
 * All fields are read and written on the main thread; background work reaches them only through
 * posts to ui.
 */
class MainActivity : Activity() {

    /**
     * Fields are mutable because entries in saved are edited in place: host is rewritten when
     * discovery sees the same name at a new address, and paired flips on pairing, re-pair or a
     * ready link.
     */
    data class Dev(var host: String, var name: String, var paired: Boolean)

    private lateinit var prefs: SharedPreferences
    private lateinit var root: FrameLayout
    /**
     * Handler on the main looper; every NSD, pairing and remote callback posts here before
     * touching activity state.
     */
    private val ui = Handler(Looper.getMainLooper())

    // ui
    private var screen = 0 // 0 devices, 1 pairing, 2 remote
    /**
     * Bumped by goDevices and onDevice. Async work captures the value when it starts and drops its
     * result if the value has since moved, so a late callback cannot change a screen the user
     * already left.
     */
    private var gen = 0
    /**
     * True only between onReady and the next drop; it decides whether the hardware volume keys go
     * to the TV.
     */
    private var connected = false
    /**
     * Consecutive drops since the last ready link or Retry tap; lost() compares it with the retry
     * limits.
     */
    private var failCount = 0
    private var wasReady = false // the link these retries follow was ready once
    /**
     * Held so dropRemote can cancel a reconnect that is still waiting on the handler.
     */
    private var retryRunnable: Runnable? = null
    private var arabic = true

    // data
    private val saved = ArrayList<Dev>()
    /**
     * Keyed by service name, so resolving the same name again replaces the entry; insertion order
     * keeps the Nearby list stable between rebuilds.
     */
    private val found = LinkedHashMap<String, Dev>()
    private var identity: Identity? = null
    private var cur: Dev? = null

    // dns-sd
    private var nsd: NsdManager? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    private var mcLock: WifiManager.MulticastLock? = null
    /**
     * Services waiting to be resolved; resolving is true while one resolveService call is in
     * flight.
     */
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    private var resolving = false

    // live refs
    private var pairing: Pairing? = null
    private var remote: RemoteConn? = null
    private var statusTv: TextView? = null
    private var volTv: TextView? = null
    private var errBox: LinearLayout? = null
    private var pairStatus: TextView? = null
    private var pairInput: EditText? = null
    private var pairBtn: TextView? = null
    /**
     * Set only through setPair; submitCode does nothing while it is false.
     */
    private var pairReady = false

    // palette
    private val BG = Color.parseColor("#101418")
    private val BTN = Color.parseColor("#1E2830")
    private val ACC = Color.parseColor("#2EB5A0")
    private val RED = Color.parseColor("#B3402F")
    private val TXT = Color.parseColor("#E8EEF2")
    private val DIM = Color.parseColor("#8A99A6")

    // --- helpers -----------------------------------------------------------

    private fun t(ar: String, en: String) = if (arabic) ar else en
    /**
     * Rounds to the nearest pixel. For example, 52 at density 2.625 gives 136.5 + 0.5 = 137.
     */
    private fun Int.dp() = (this * resources.displayMetrics.density + 0.5f).toInt()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Preferences file "tv" holds the language flag under "ar" and the device list under
        // "devs".
        prefs = getSharedPreferences("tv", MODE_PRIVATE)
        arabic = prefs.getBoolean("ar", true)
        loadSaved()
        root = FrameLayout(this).apply { setBackgroundColor(BG) }
        setContentView(root)
        // load or create the identity off the UI thread
        Thread {
            // Loading may touch files, so it runs on a worker thread, and the field is only
            // assigned on the main thread. beginPairing and connectRemote load the identity
            // themselves if this has not finished yet.
            val id = Identity.loadOrCreate(filesDir)
            ui.post { identity = id }
        }.start()
        // The first screen is built before the identity arrives; no view needs it.
        show()
    }

    override fun onStart() {
        super.onStart()
        startDiscovery()
        // onStop dropped the link but left screen at 2, so coming back to the remote screen
        // reconnects here.
        if (screen == 2 && remote == null) connectRemote()
    }

    override fun onStop() {
        super.onStop()
        stopDiscovery()
        // Only the link is dropped; screen and cur stay as they were, so onStart can resume the
        // same device.
        if (screen == 2) dropRemote()
    }

    override fun onKeyDown(keyCode: Int, e: KeyEvent): Boolean {
        // When not connected, or on another screen, the keys fall through to the default handling
        // and change the phone's own volume.
        if (screen == 2 && connected) {
            when (keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP -> { remote?.key(KeyEvent.KEYCODE_VOLUME_UP); return true }
                KeyEvent.KEYCODE_VOLUME_DOWN -> { remote?.key(KeyEvent.KEYCODE_VOLUME_DOWN); return true }
            }
        }
        return super.onKeyDown(keyCode, e)
    }

    @Deprecated("back")
    override fun onBackPressed() {
        // Back from pairing or remote returns to the list; only the list screen lets the system
        // close the activity.
        if (screen != 0) {
            // back out of pairing/remote to the device list (goDevices tears down
            // the live connection so it does not keep running after we leave)
            goDevices()
        } else {
            super.onBackPressed()
        }
    }

    // --- storage -----------------------------------------------------------

    private fun loadSaved() {
        saved.clear()
        // Format is one device per line: host, name and paired flag ("1" means paired), separated
        // by tabs. An empty value splits into one empty line, which the size check drops.
        val s = prefs.getString("devs", "")!!
        for (line in s.split("\n")) {
            val f = line.split("\t")
            // Lines without exactly three fields, or with a blank host, are skipped.
            if (f.size == 3 && f[0].isNotBlank()) saved.add(Dev(f[0], f[1], f[2] == "1"))
        }
    }

    private fun persist() {
        // Tabs and newlines in the name become spaces so loadSaved's split gets the same fields
        // back; for example "Living\tRoom" is stored as "Living Room".
        prefs.edit().putString("devs",
            saved.joinToString("\n") { "${it.host}\t${it.name.replace('\t', ' ').replace('\n', ' ')}\t${if (it.paired) 1 else 0}" })
            .apply()
    }

    // --- discovery ---------------------------------------------------------

    private fun startDiscovery() {
        // Already running: onStart may call this again without a matching stop.
        if (discovery != null) return
        try {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The lock lets Wi-Fi deliver the multicast traffic that discovery depends on. It is
            // not reference-counted, so the single release in stopDiscovery frees it.
            mcLock = wm.createMulticastLock("tvremote").apply { setReferenceCounted(false); acquire() }
            val nm = getSystemService(Context.NSD_SERVICE) as NsdManager
            nsd = nm
            val l = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(s: String?) {}
                // Clearing the listener lets the next onStart try again instead of hitting the
                // early return.
                override fun onStartDiscoveryFailed(s: String?, e: Int) { discovery = null }
                override fun onDiscoveryStopped(s: String?) {}
                override fun onStopDiscoveryFailed(s: String?, e: Int) {}
                override fun onServiceLost(s: NsdServiceInfo) {
                    // The device list is rebuilt only if the name was actually known and that list
                    // is on screen.
                    ui.post { if (found.remove(s.serviceName) != null && screen == 0) show() }
                }
                override fun onServiceFound(s: NsdServiceInfo) {
                    // Resolving is not started here: pumpResolve allows only one resolve at a time
                    // and picks up this entry when its turn comes.
                    ui.post { resolveQueue.add(s); pumpResolve() }
                }
            }
            discovery = l
            // Looks for the TV remote service type over DNS-SD.
            nm.discoverServices("_androidtvremote2._tcp", NsdManager.PROTOCOL_DNS_SD, l)
        } catch (e: Exception) { discovery = null }
    }

    // Resolve one service at a time; queued ones follow when the current resolve ends.
    private fun pumpResolve() {
        // A resolve is in flight; its callback calls this again when it ends.
        if (resolving) return
        // Returns when the queue is empty and leaves resolving false.
        val info = resolveQueue.removeFirstOrNull() ?: return
        resolving = true
        // If resolveService throws, the flag is cleared and the entry dropped; the next found
        // service restarts the pump.
        try {
            nsd?.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(i: NsdServiceInfo?, c: Int) {
                    // A failed resolve still frees the slot and moves on to the next queued
                    // service.
                    ui.post { resolving = false; pumpResolve() }
                }
                override fun onServiceResolved(i: NsdServiceInfo) {
                    ui.post {
                        resolving = false
                        @Suppress("DEPRECATION")
                        val h = i.host
                        // Only IPv4 results are kept; other results are ignored, but the queue
                        // still advances.
                        if (h is Inet4Address) {
                            val ip = h.hostAddress ?: ""
                            val d = Dev(ip, i.serviceName, false)
                            found[i.serviceName] = d
                            // A saved TV seen under its name at a new address follows the move.
                            // For example, saved "Den" at .20 resolving at .35 is rewritten to .35
                            // and stored. Only the first matching entry is updated.
                            val s = saved.firstOrNull { it.name == d.name && it.host != ip }
                            if (s != null) { s.host = ip; persist() }
                            if (screen == 0) show()
                        }
                        pumpResolve()
                    }
                }
            })
        } catch (e: Exception) { resolving = false }
    }

    private fun stopDiscovery() {
        // Stop errors are ignored because the state below is reset either way.
        try { discovery?.let { nsd?.stopServiceDiscovery(it) } } catch (e: Exception) {}
        discovery = null
        // Queued services are discarded; discovery reports them again after a restart.
        resolveQueue.clear()
        resolving = false
        try { mcLock?.release() } catch (e: Exception) {}
        mcLock = null
    }

    // --- navigation --------------------------------------------------------

    private fun goDevices() {
        // Order matters: the link and its pending retry go first, then the pairing session, then
        // gen moves on so callbacks still in flight for either are ignored.
        dropRemote()
        pairing?.close(); pairing = null
        screen = 0; gen++; cur = null
        // Undoes the keep-screen-on flag that remoteView sets.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        show()
    }

    // --- ui builders -------------------------------------------------------

    private fun show() {
        // Every view is recreated, so the builders reassign statusTv, volTv, errBox and the pair
        // views to the new widgets.
        root.removeAllViews()
        // The whole tree mirrors for Arabic; rows that must keep physical order set LTR
        // themselves.
        root.layoutDirection = if (arabic) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        val v = when (screen) { 0 -> devicesView(); 1 -> pairView(); else -> remoteView() }
        root.addView(v, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    private fun gradient(rad: Int, color: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = rad.dp().toFloat()
    }

    private fun bg(color: Int, rad: Int = 14): StateListDrawable {
        // The pressed shade adds 40 to each channel, capped at 255. For example, BTN (30, 40, 48)
        // becomes (70, 80, 88).
        val pressed = Color.rgb(
            minOf(255, Color.red(color) + 40),
            minOf(255, Color.green(color) + 40),
            minOf(255, Color.blue(color) + 40)
        )
        return StateListDrawable().apply {
            // States are matched in order, so pressed is listed before the empty set, which
            // matches every state.
            addState(intArrayOf(android.R.attr.state_pressed), gradient(rad, pressed))
            addState(intArrayOf(), gradient(rad, color))
        }
    }

    private fun label(s: String, size: Float = 16f, color: Int = TXT, bold: Boolean = false) =
        TextView(this).apply {
            text = s; textSize = size; setTextColor(color)
            if (bold) setTypeface(null, Typeface.BOLD)
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        }

    private fun pill(s: String, color: Int = BTN, size: Float = 16f, h: Int = 52, onTap: () -> Unit) =
        TextView(this).apply {
            text = s; textSize = size; setTextColor(TXT); gravity = Gravity.CENTER
            setTypeface(null, Typeface.BOLD)
            background = bg(color)
            minimumHeight = h.dp()
            setPadding(12.dp(), 8.dp(), 12.dp(), 8.dp())
            // Haptic feedback comes before the action, so the tap is felt even when onTap rebuilds
            // the screen.
            setOnClickListener { performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); onTap() }
        }

    /**
     * Width defaults to full; rows pass width 0 with a weight to split the space evenly. The
     * margin in dp is applied on all four sides.
     */
    private fun lp(w: Int = MATCH_PARENT, h: Int = WRAP_CONTENT, weight: Float = 0f, m: Int = 4) =
        LinearLayout.LayoutParams(w, h, weight).apply { setMargins(m.dp(), m.dp(), m.dp(), m.dp()) }

    private fun editText(hint: String) = EditText(this).apply {
        this.hint = hint; setHintTextColor(DIM); setTextColor(TXT); textSize = 17f
        background = bg(BTN, 12); setPadding(14.dp(), 12.dp(), 14.dp(), 12.dp())
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    }

    private fun page(content: LinearLayout): View {
        content.setPadding(16.dp(), 20.dp(), 16.dp(), 28.dp())
        return ScrollView(this).apply {
            // Stretches short content to the full screen height.
            isFillViewport = true
            addView(content, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
    }

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    /**
     * The button shows the language it switches to. The choice is stored under "ar", then the
     * current screen is rebuilt.
     */
    private fun langButton() = pill(if (arabic) "EN" else "ع", BTN, 14f, 40) {
        arabic = !arabic
        prefs.edit().putBoolean("ar", arabic).apply()
        show()
    }

    private fun getUpdateHint(): String = t(
        "إذا لم يعمل الاقتران أو الاتصال: على التلفاز افتح متجر Play وحدّث " +
            "تطبيق \"Android TV Remote Service\". للتحقق: الإعدادات > التطبيقات > عرض كل " +
            "التطبيقات > إظهار تطبيقات النظام > Android TV Remote Service. ثم أعد المحاولة.",
        "If pairing or connecting fails: on the TV open the Play Store and " +
            "update \"Android TV Remote Service\". To check: Settings > Apps > See all apps " +
            "> Show system apps > Android TV Remote Service. Then try again."
    )

    // --- devices view ------------------------------------------------------

    private fun devicesView(): View {
        val col = column()
        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label(t("ريموت التلفاز", "TV Remote"), 26f, TXT, true), lp(0, WRAP_CONTENT, 1f))
            addView(langButton(), lp(56.dp(), WRAP_CONTENT))
        }
        col.addView(header)
        col.addView(label(
            t("تأكد أن الهاتف والتلفاز على نفس شبكة الواي فاي (بدون VPN).",
              "Phone and TV must be on the same Wi-Fi (no VPN)."), 14f, DIM), lp())

        // Saved and found devices are matched by host, so a TV already in My devices does not
        // appear again under Nearby.
        val mine = saved.map { it.host }.toSet()
        val nearby = found.values.filter { it.host !in mine }

        col.addView(label(t("أجهزتي", "My devices"), 18f, ACC, true), lp(m = 10))
        if (saved.isEmpty()) col.addView(
            label(t("لا يوجد جهاز بعد. اختر من القريبة أو أدخل العنوان.",
                    "None yet. Pick a nearby one or enter an address."), 14f, DIM), lp())
        for (d in saved) {
            val st = if (d.paired) t("مقترن", "paired") else t("غير مقترن", "not paired")
            col.addView(pill("${d.name}\n${d.host}  ·  $st", BTN, 16f, 64) { onDevice(d) }.apply {
                // A long press opens the re-pair or forget dialog; a short tap connects or pairs.
                setOnLongClickListener { manageDevice(d); true }
            }, lp())
        }

        col.addView(label(t("أجهزة قريبة", "Nearby"), 18f, ACC, true), lp(m = 10))
        if (nearby.isEmpty())
            col.addView(label(t("جاري البحث…", "Searching…"), 14f, DIM), lp())
        for (d in nearby) {
            col.addView(pill("${d.name}\n${d.host}", BTN, 16f, 64) { onDevice(d) }, lp())
        }

        col.addView(label(t("إضافة يدوية (عنوان IP)", "Add by IP address"), 18f, ACC, true),
            lp(m = 10))
        val ip = editText("192.168.1.x").apply { inputType = InputType.TYPE_CLASS_PHONE; textDirection = View.TEXT_DIRECTION_LTR }
        val addRow = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ip, lp(0, WRAP_CONTENT, 1f))
            addView(pill(t("إضافة", "Add"), ACC) {
                val h = ip.text.toString().trim()
                // Checks only the dotted shape: four groups of one to three digits.
                if (h.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}"))) {
                    // An address already saved is reused with its name and pairing; a new one is
                    // saved as "TV <address>".
                    val d = saved.firstOrNull { it.host == h } ?: Dev(h, "TV $h", false).also {
                        saved.add(it); persist()
                    }
                    onDevice(d)
                } else ip.error = t("عنوان غير صحيح", "Invalid address")
            }, lp(96.dp(), WRAP_CONTENT))
        }
        col.addView(addRow)
        col.addView(label(getUpdateHint(), 12f, DIM), lp(m = 14))
        return page(col)
    }

    private fun manageDevice(d: Dev) {
        // Item 0 clears the paired flag and goes through onDevice into pairing; item 1 removes the
        // entry and rebuilds the list.
        AlertDialog.Builder(this).setTitle(d.name)
            .setItems(arrayOf(t("إعادة الاقتران", "Re-pair"), t("حذف الجهاز", "Forget device"))) { _, which ->
                if (which == 0) { d.paired = false; persist(); onDevice(d) }
                else { saved.remove(d); persist(); show() }
            }.show()
    }

    private fun onDevice(d0: Dev) {
        // Devices are matched by host. Picking a Nearby device saves it right away, so it stays in
        // My devices even if pairing never finishes.
        val d = saved.firstOrNull { it.host == d0.host } ?: d0.also { saved.add(it); persist() }
        // Any pairing or remote work started for the previous device now fails its gen check.
        cur = d; gen++
        if (d.paired) {
            // A fresh link starts with a clean retry history, so lost() applies the never-ready
            // rules until onReady.
            screen = 2; failCount = 0; connected = false; wasReady = false
            show(); connectRemote()
        } else {
            // The view is built before pairing starts because setPair writes into the views that
            // pairView creates.
            screen = 1; show(); beginPairing()
        }
    }

    // --- pairing view ------------------------------------------------------

    private fun pairView(): View {
        val col = column()
        // Only reached through onDevice, which sets cur before changing screen.
        val d = cur!!
        col.addView(label(t("الاقتران مع ${d.name}", "Pair with ${d.name}"), 22f, TXT, true), lp())
        col.addView(label(d.host, 14f, DIM), lp())
        pairStatus = label(t("جاري الاتصال بالتلفاز…", "Connecting to the TV…"), 16f, TXT)
        col.addView(pairStatus, lp(m = 12))

        pairInput = editText("A1B2C3").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // At most six characters, forced to upper case. The field stays disabled until the TV
            // has started a session.
            filters = arrayOf(InputFilter.LengthFilter(6), InputFilter.AllCaps())
            textSize = 30f; gravity = Gravity.CENTER; textDirection = View.TEXT_DIRECTION_LTR
            letterSpacing = 0.3f; isEnabled = false
        }
        col.addView(pairInput, lp())

        // The button is only dimmed, not disabled; submitCode checks pairReady itself.
        pairBtn = pill(t("تأكيد", "Confirm"), ACC) { submitCode() }.apply { alpha = 0.4f }
        col.addView(pairBtn, lp())
        col.addView(pill(t("رجوع", "Back"), BTN) { goDevices() }, lp())
        col.addView(label(
            t("الرمز من 6 خانات (أرقام وحروف A-F) ويظهر على شاشة التلفاز، " +
              "وصلاحيته بضع دقائق.",
              "The code has 6 characters (digits and A-F), shown on the TV screen, " +
              "valid for a few minutes."), 13f, DIM), lp(m = 10))
        col.addView(label(getUpdateHint(), 12f, DIM), lp(m = 10))
        return page(col)
    }

    /**
     * One place keeps the message, the ready flag, input enabling and button dimming in step.
     */
    private fun setPair(msg: String, ready: Boolean) {
        pairStatus?.text = msg
        pairReady = ready
        pairInput?.isEnabled = ready
        pairBtn?.alpha = if (ready) 1f else 0.4f
        if (ready) pairInput?.requestFocus()
    }

    private fun beginPairing() {
        // gen and the device are captured before the thread starts, so a later navigation can be
        // detected when the result comes back.
        val g = gen; val d = cur ?: return
        // Closes any earlier session before a retry or a wrong code opens a new one.
        pairing?.close()
        Thread {
            // Runs on the worker thread; a freshly loaded identity is still stored only through
            // the main thread.
            val id = identity ?: Identity.loadOrCreate(filesDir).also { idn -> ui.post { identity = idn } }
            // The pairing is handed to the UI thread once started; one the user has left is closed.
            val p = Pairing(d.host, id)
            try {
                p.start()
                // The session is kept only if the user is still on this pairing attempt; otherwise
                // it is closed right away.
                ui.post { if (gen == g) { pairing = p; setPair(t("أدخل الرمز الظاهر الآن على شاشة التلفاز.",
                    "Enter the code now showing on the TV screen."), true) } else p.close() }
            } catch (e: Exception) {
                // A session that failed to start is always closed before the failure is reported.
                p.close()
                ui.post {
                    if (gen == g) setPair(failText(e, true), false)
                    if (gen == g) addRetry()
                }
            }
        }.start()
    }

    private fun addRetry() {
        // Returns if the pairing view is gone.
        val parent = pairBtn?.parent as? LinearLayout ?: return
        // The tag keeps repeated failures from adding a second Try again button.
        if (parent.findViewWithTag<View>("retry") != null) return
        // show() rebuilds the pairing view without the button, so tapping it leaves a clean screen
        // before the new attempt.
        val r = pill(t("إعادة المحاولة", "Try again"), ACC) { show(); beginPairing() }
        r.tag = "retry"
        // Index 2 places the button after the title and host labels, above the status line.
        parent.addView(r, 2, lp())
    }

    private fun submitCode() {
        // Also blocks taps while a code is already being verified, because setPair below clears
        // the flag.
        if (!pairReady) return
        val code = pairInput?.text?.toString() ?: ""
        val g = gen; val d = cur ?: return; val p = pairing ?: return
        // Disables input and the button before the thread starts, so one code is sent once.
        setPair(t("جاري التحقق…", "Verifying…"), false)
        Thread {
            try {
                p.finish(code)
                // On success the device is marked paired and stored; onDevice then bumps gen and
                // opens the remote screen.
                ui.post { if (gen != g) return@post; d.paired = true; persist(); onDevice(d) }
            } catch (e: Exception) {
                ui.post {
                    if (gen != g) return@post
                    // A wrong code starts a new session right away, and the status changes to the
                    // new prompt once it is ready; other errors end with an error text and a retry
                    // button.
                    if (e is PairingException && e.badCode) {
                        setPair(t("الرمز غير صحيح. سيظهر رمز جديد على التلفاز، جرّب مرة أخرى.",
                                  "Wrong code. A new code will appear on the TV, try again."), false)
                        beginPairing()
                    } else {
                        setPair(failText(e, true), false)
                        addRetry()
                    }
                }
            }
        }.start()
    }

    /**
     * Builds the message shown after a pairing or connection failure.
     */
    private fun failText(e: Throwable, pairingPhase: Boolean): String {
        val kind = describe(e)
        // The label comes from describe; "unreachable" gets the network advice, and any other
        // label gets the pairing or connection message chosen by pairingPhase.
        val head = if (kind == "unreachable")
            t("تعذّر الوصول إلى التلفاز. تأكد أنه شغّال (الستيك قد يقطع الشبكة " +
              "في وضع الانتظار) وأن الهاتف على نفس الواي فاي.",
              "Cannot reach the TV. Make sure it is on (the stick can drop off " +
              "Wi-Fi in standby) and the phone is on the same Wi-Fi.")
        else if (pairingPhase) t("فشل الاقتران مع التلفاز.", "Pairing with the TV failed.")
        else t("انقطع الاتصال بالتلفاز.", "The TV closed the connection.")
        // The update hint is added only when the TV was reachable.
        return if (kind == "unreachable") head else head + "\n" + getUpdateHint()
    }

    // --- remote view -------------------------------------------------------

    private fun connectRemote() {
        val d = cur ?: return
        // Loaded on the main thread if the background load in onCreate has not finished.
        val id = identity ?: Identity.loadOrCreate(filesDir).also { identity = it }
        // Also cancels any pending retry, so no scheduled reconnect runs after this call.
        dropRemote() // never leave an orphan connection
        val g = gen
        setStatus(t("جاري الاتصال…", "Connecting…"), false)
        val r = RemoteConn(d.host, id, object : RemoteConn.Callback {
            override fun onReady(model: String) {
                ui.post {
                    if (gen != g) return@post
                    // wasReady survives later drops, so reconnects after a working link get the
                    // larger retry budget in lost().
                    connected = true; wasReady = true; failCount = 0
                    // A ready link counts as proof of pairing and is stored.
                    if (!d.paired) { d.paired = true; persist() }
                    setStatus(t("متصل: ", "Connected: ") + model, true)
                    errBox?.visibility = View.GONE
                }
            }
            override fun onClosed(everReady: Boolean, error: Throwable?) {
                ui.post { if (gen != g) return@post; lost(everReady, error) }
            }
            override fun onVolume(level: Int, max: Int, muted: Boolean) {
                ui.post {
                    if (gen != g) return@post
                    // For example, muted at 7 of 100 shows "Muted  7/100".
                    volTv?.text = (if (muted) t("صامت  ", "Muted  ") else "") + "$level/$max"
                }
            }
        })
        // Assigned before start so dropRemote or lost can close it even if start has not finished.
        remote = r; r.start()
    }

    private fun dropRemote() {
        // A reconnect still waiting on the handler is cancelled before the link is closed.
        retryRunnable?.let { ui.removeCallbacks(it) }; retryRunnable = null
        remote?.close(); remote = null; connected = false
    }

    private fun lost(everReady: Boolean, err: Throwable?) {
        // The closed link is discarded here, so schedule's runnable sees remote as null and
        // reconnects.
        remote?.close(); remote = null; connected = false
        // Counted even when the remote screen is no longer shown; onDevice resets it when a device
        // is opened again.
        failCount++
        if (screen != 2) return
        val kind = describe(err)
        // failCount is incremented before this check, so the first drop reads 1. A link that was
        // ready, and the retries that follow it, get up to 4 automatic retries, 1 s apart. One that
        // never became ready gets a single retry after 2.5 s, and only when the error is
        // "unreachable"; anything else goes straight to the error panel. onReady and the Retry
        // button reset the count to 0.
        if ((everReady || wasReady) && failCount <= 4) {
            // was connected before: retry a few times
            setStatus(t("انقطع الاتصال، جاري إعادة المحاولة…",
                        "Disconnected, retrying…"), false)
            schedule(1000)
        } else if (!everReady && failCount <= 1 && kind == "unreachable") {
            setStatus(t("لا يوجد رد، جاري إعادة المحاولة…",
                        "No answer, retrying…"), false)
            schedule(2500)
        } else {
            // give up and show the error with retry options
            setStatus(t("غير متصل", "Not connected"), false)
            // A drop without an error becomes an IOException so failText always has a throwable to
            // classify.
            showError(failText(err ?: IOException("closed"), false))
        }
    }

    private fun schedule(ms: Long) {
        // Checked again when it runs: nothing happens if the user left the remote screen or a link
        // already exists.
        val r = Runnable { if (screen == 2 && remote == null) connectRemote() }
        // Only the latest retry is tracked, and that one is what dropRemote cancels.
        retryRunnable = r
        ui.postDelayed(r, ms)
    }

    private fun showError(msg: String) {
        // errBox exists only after remoteView has built it.
        val box = errBox ?: return
        box.removeAllViews(); box.visibility = View.VISIBLE
        box.addView(label(msg, 14f, TXT), lp())
        val row = LinearLayout(this)
        // Retry clears failCount and wasReady, so the next failure follows the never-ready rules
        // again.
        row.addView(pill(t("إعادة المحاولة", "Retry"), ACC) { failCount = 0; wasReady = false; connectRemote() },
            lp(0, WRAP_CONTENT, 1f))
        row.addView(pill(t("إعادة الاقتران", "Re-pair"), BTN) {
            // Re-pair clears the stored pairing, and onDevice takes the device to the pairing
            // screen.
            cur?.let { d -> d.paired = false; persist(); onDevice(d) }
        }, lp(0, WRAP_CONTENT, 1f))
        box.addView(row)
    }

    private fun setStatus(s: String, ok: Boolean) {
        statusTv?.text = s
        statusTv?.setTextColor(if (ok) ACC else DIM)
    }

    /**
     * Does nothing while no link exists.
     */
    fun sendKey(code: Int) { remote?.key(code) }

    private fun keyBtn(s: String, code: Int, repeat: Boolean = false, color: Int = BTN,
                       size: Float = 18f, h: Int = 56): TextView {
        val b = TextView(this).apply {
            text = s; textSize = size; setTextColor(TXT); gravity = Gravity.CENTER
            setTypeface(null, Typeface.BOLD)
            background = bg(color)
            minimumHeight = h.dp()
        }
        // A touch listener sends the key on press instead of release. Returning true consumes
        // every event, so no click handler runs.
        b.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    v.isPressed = true
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    sendKey(code)
                    // Held keys repeat after 450 ms, then every 130 ms until release. For example,
                    // holding for one second sends keys at 0, 450, 580, 710, 840 and 970 ms, six
                    // in all.
                    if (repeat) {
                        val rep = object : Runnable {
                            override fun run() { sendKey(code); ui.postDelayed(this, 130) }
                        }
                        // The repeat runnable is kept in the view's tag so UP or CANCEL can remove
                        // it.
                        v.tag = rep
                        ui.postDelayed(rep, 450)
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false
                    (v.tag as? Runnable)?.let { ui.removeCallbacks(it) }
                    v.tag = null
                }
            }
            true
        }
        return b
    }

    private fun keyRow(vararg kids: View) = LinearLayout(this).apply {
        // Rows stay left to right even in Arabic, so arrows and media keys keep their physical
        // order.
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        kids.forEach { addView(it, lp(0, WRAP_CONTENT, 1f)) }
    }

    /**
     * Empty cells keep the up and down arrows in the middle third of the D-pad.
     */
    private fun spacer() = View(this)

    private fun remoteView(): View {
        // Same precondition as pairView: cur must be set before this screen is shown.
        cur!!
        // Keeps the phone awake while the remote is shown; goDevices clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val col = column()

        // status bar
        col.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(pill(t("الأجهزة", "Devices"), BTN, 14f, 44) { goDevices() }, lp(84.dp(), WRAP_CONTENT))
            val info = column()
            statusTv = label(t("جاري الاتصال…", "Connecting…"), 14f, DIM).apply { gravity = Gravity.CENTER }
            info.addView(statusTv)
            volTv = label("", 12f, DIM).apply { gravity = Gravity.CENTER }
            info.addView(volTv)
            addView(info, lp(0, WRAP_CONTENT, 1f))
            addView(keyBtn("POWER", KeyEvent.KEYCODE_POWER, size = 13f, color = RED, h = 44),
                lp(84.dp(), WRAP_CONTENT))
        })

        // error panel (hidden)
        errBox = column().apply { visibility = View.GONE; background = bg(Color.parseColor("#2A1E1C"), 12) }
        // Hidden until showError fills it; onReady hides it again.
        col.addView(errBox, lp())

        // dpad: up on top, left-ok-right, down under the middle
        val dpad = column().apply { layoutDirection = View.LAYOUT_DIRECTION_LTR }
        // The D-pad is three rows of three equal cells.
        dpad.addView(keyRow(
            spacer(), keyBtn("▲", KeyEvent.KEYCODE_DPAD_UP, true, h = 68), spacer()))
        dpad.addView(keyRow(
            keyBtn("◀", KeyEvent.KEYCODE_DPAD_LEFT, true, h = 68),
            keyBtn("OK", KeyEvent.KEYCODE_DPAD_CENTER, color = ACC, size = 22f, h = 68),
            keyBtn("▶", KeyEvent.KEYCODE_DPAD_RIGHT, true, h = 68)))
        dpad.addView(keyRow(
            spacer(), keyBtn("▼", KeyEvent.KEYCODE_DPAD_DOWN, true, h = 68), spacer()))
        col.addView(dpad, lp(m = 8))

        col.addView(keyRow(
            keyBtn(t("رجوع", "Back"), KeyEvent.KEYCODE_BACK),
            keyBtn(t("الرئيسية", "Home"), KeyEvent.KEYCODE_HOME),
            keyBtn(t("قائمة", "Menu"), KeyEvent.KEYCODE_MENU),
            keyBtn(t("إعدادات", "Settings"), KeyEvent.KEYCODE_SETTINGS, size = 14f)))

        col.addView(keyRow(
            keyBtn("VOL −", KeyEvent.KEYCODE_VOLUME_DOWN, true),
            keyBtn(t("كتم", "Mute"), KeyEvent.KEYCODE_VOLUME_MUTE),
            keyBtn("VOL +", KeyEvent.KEYCODE_VOLUME_UP, true)))

        col.addView(keyRow(
            keyBtn("|◀", KeyEvent.KEYCODE_MEDIA_PREVIOUS),
            keyBtn("◀◀", KeyEvent.KEYCODE_MEDIA_REWIND),
            keyBtn("▶ II", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, size = 16f),
            keyBtn("▶▶", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD),
            keyBtn("▶|", KeyEvent.KEYCODE_MEDIA_NEXT)))

        // text to the focused field on the TV
        col.addView(label(t("كتابة على التلفاز", "Type on the TV"), 16f, ACC, true), lp(m = 10))
        // Text goes to whatever field has focus on the TV, as the hint says.
        val txt = editText(t("اكتب هنا ثم اضغط إرسال (اضغط على حقل البحث في التلفاز أولاً)",
                             "Type here then Send (focus a text field on the TV first)"))
        txt.inputType = InputType.TYPE_CLASS_TEXT
        col.addView(txt, lp())
        col.addView(keyRow(
            pill(t("إرسال", "Send"), ACC) {
                val s = txt.text.toString()
                // Empty input is not sent; the field is cleared after each send.
                if (s.isNotEmpty()) { remote?.text(s); txt.setText("") }
            },
            keyBtn(t("حذف ⌫", "Delete ⌫"), KeyEvent.KEYCODE_DEL, true),
            keyBtn("Enter", KeyEvent.KEYCODE_ENTER)))

        // launcher
        col.addView(label(t("اختصارات التطبيقات", "App shortcuts"), 16f, ACC, true), lp(m = 10))
        col.addView(label(t(
            "البروتوكول لا يعطي قائمة تطبيقات التلفاز، لذلك هذه اختصارات جاهزة. " +
            "التطبيق يجب أن يكون مثبتاً على التلفاز.",
            "The protocol cannot list the TV's apps, so these are fixed shortcuts. " +
            "The app must already be installed on the TV."), 12f, DIM), lp())
        val grid = listOf(
            "YouTube" to "https://www.youtube.com",
            "Netflix" to "netflix://",
            "Prime Video" to "https://app.primevideo.com",
            "Disney+" to "https://www.disneyplus.com",
            "Shahid" to "https://shahid.mbc.net",
            "Spotify" to "spotify://"
        )
        // chunked(3) lays the six shortcuts out in two rows of three.
        for (row in grid.chunked(3)) {
            col.addView(LinearLayout(this).apply {
                layoutDirection = View.LAYOUT_DIRECTION_LTR
                // Each tap passes the fixed link to launch; nothing is sent while no link exists.
                for ((n, u) in row) addView(pill(n, BTN, 14f, 48) { remote?.launch(u) },
                    lp(0, WRAP_CONTENT, 1f))
            })
        }
        val url = editText(t("رابط أو اسم حزمة تطبيق", "App link or package name")).apply {
            textDirection = View.TEXT_DIRECTION_LTR
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        col.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(url, lp(0, WRAP_CONTENT, 1f))
            // The typed text is passed as-is, including when the field is empty.
            addView(pill(t("فتح", "Open"), BTN) { remote?.launch(url.text.toString()) },
                lp(80.dp(), WRAP_CONTENT))
        })

        col.addView(label(t(
            "ملاحظة: التشغيل عن بُعد قد لا يعمل لأن الستيك يفصل الشبكة في وضع الانتظار. " +
            "أزرار الصوت في الهاتف تتحكم بصوت التلفاز هنا.",
            "Note: power-on may not work because the stick drops off Wi-Fi in standby. " +
            "The phone's volume buttons control the TV volume here."), 12f, DIM), lp(m = 12))
        return page(col)
    }
}
