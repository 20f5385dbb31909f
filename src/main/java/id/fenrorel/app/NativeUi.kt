/*
 * The shared view toolkit: every screen is built in code from these pieces. It also draws the
 * shell pages (splash, login, workspace sync, services, account, receipt) and the bottom tabs.
 * A page is a scrolling column placed in R.id.nativeHost; the tabs live in R.id.bottomNav.
 */
package id.fenrorel.app

import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.net.URLEncoder
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * One instance serves one activity and keeps per-page state in the fields below: scroll and badge
 * belong to whichever page is on screen and are cleared by clear, while tab and tabsShown outlive
 * pages so the bottom bar can be rebuilt. Builders here create fresh views each call and attach
 * them with add or addView.
 */
class NativeUi(val activity: MainActivity) {
    /**
     * The colour fields are public so other screens can match text and icon colours; canvas and
     * line below stay private to this toolkit.
     */
    val black = 0xFF111418.toInt()
    val muted = 0xFF6B7079.toInt()
    val red = 0xFFC62828.toInt()
    val blue = 0xFF1E6FD9.toInt()
    val gold = 0xFFC9A227.toInt()
    val ink = 0xFF0B2E45.toInt()
    /**
     * canvas is the page background behind the scroll view; line is the one-pixel-dp stroke used
     * on cards, fields, option rows and tiles.
     */
    private val canvas = 0xFFF4F1EA.toInt()
    private val line = 0xFFE3E0D8.toInt()
    /** The scroll of the page on screen, for contentScrollY/restoreContentScroll. */
    private var scroll: ScrollView? = null
    /** The highlighted tab, so refreshNavigation can redraw the same state. */
    private var tab: String? = null
    /**
     * Whether the bottom bar was last shown; refreshNavigation passes it back to navigation
     * together with tab.
     */
    private var tabsShown = false
    /** The count of unread company notifications on the home page's bell. */
    private var badge: TextView? = null

    /**
     * Scales by screen density and rounds to the nearest pixel, for example 18 dp at density 2.75
     * is 49.5, which rounds to 50 px; every size and margin in this class goes through it.
     */
    fun dp(v: Int): Int = (v * activity.resources.displayMetrics.density).roundToInt()

    /**
     * Adds child to a vertical parent at full width; height is in dp and 0 means wrap. Callers name
     * the margins differently; each alias defaults to the one before it, so whichever is given wins.
     */
    fun add(
        parent: LinearLayout, child: View, height: Int = 0, top: Int = 0, bottom: Int = 0,
        marginTop: Int = top, topMargin: Int = marginTop, topDp: Int = topMargin, margin: Int = topDp,
        bottomDp: Int = bottom, mb: Int = bottomDp,
    ) = parent.addView(child, LinearLayout.LayoutParams(-1, if (height > 0) dp(height) else -2).apply { setMargins(0, dp(margin), 0, dp(mb)) })

    /**
     * Bold keeps the TextView's current typeface and only adds the bold style to it.
     */
    fun text(value: String, size: Float, color: Int, bold: Boolean = false): TextView = TextView(activity).apply {
        text = value; textSize = size; setTextColor(color)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * A primary button is white bold text on an ink fill; a secondary one is black text on white
     * with the line stroke; both are at least 50 dp tall and get the ripple from click.
     */
    fun button(label: String, primary: Boolean = true, onTap: () -> Unit): TextView = text(label, 15f, if (primary) Color.WHITE else black, true).apply {
        gravity = Gravity.CENTER; minHeight = dp(50); setPadding(dp(18), dp(10), dp(18), dp(10))
        background = if (primary) shape(ink, 16) else shape(Color.WHITE, 16, line)
        click(this, onTap)
    }

    /**
     * A card is a vertical column with 18 dp padding on all sides and a white rounded fill with
     * the line stroke; pages usually add their content into one.
     */
    fun card(): LinearLayout = col().apply { setPadding(dp(18), dp(18), dp(18), dp(18)); background = shape(Color.WHITE, 22, line) }
    fun col(): LinearLayout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    fun row(): LinearLayout = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }

    /**
     * A stroke of 0 means no outline; any other value draws a 1 dp outline in that colour.
     */
    fun shape(color: Int, radiusDp: Int, stroke: Int = 0): GradientDrawable = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(radiusDp).toFloat()
        if (stroke != 0) setStroke(dp(1), stroke)
    }

    /**
     * The two colours blend diagonally from the top-left corner to the bottom-right one.
     */
    fun gradient(start: Int, end: Int, radiusDp: Int): Drawable =
        GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(start, end)).apply { cornerRadius = dp(radiusDp).toFloat() }

    /**
     * A ripple foreground is installed only when the view has none yet, so a second click call
     * keeps the existing foreground and just replaces the listener; the colour drawable serves as
     * the mask that keeps the ripple inside the view's bounds.
     */
    fun click(view: View, action: () -> Unit) {
        if (view.foreground == null) view.foreground = RippleDrawable(ColorStateList.valueOf(0x22000000), null, ColorDrawable(Color.WHITE))
        view.setOnClickListener { action() }
    }

    /** A LineIcon of a fixed size, held in a frame so it keeps that size at any width. */
    fun icon(name: String, tint: Int, sizeDp: Int): View = FrameLayout(activity).apply {
        // The icon is a fixed dp square pinned to the vertical centre of the start edge, so a
        // wider frame leaves empty space after it rather than stretching the glyph.
        addView(LineIcon(activity, name, tint), FrameLayout.LayoutParams(dp(sizeDp), dp(sizeDp), Gravity.CENTER_VERTICAL or Gravity.START))
    }

    /**
     * A single-line input at least 50 dp tall; value fills the text and hint shows only while it
     * is empty.
     */
    fun field(hint: String, value: String = ""): EditText = EditText(activity).apply {
        this.hint = hint; setText(value); isSingleLine = true; textSize = 15f
        setTextColor(black); setHintTextColor(muted); minHeight = dp(50)
        setPadding(dp(14), dp(10), dp(14), dp(10)); background = shape(Color.WHITE, 14, line)
    }

    /** A tappable list row: icon, title, optional detail and an arrow. action names the LineIcon. */
    fun option(layout: LinearLayout, title: String, detail: String, action: String, onTap: () -> Unit) {
        // The row's padding and rounded white background make each option read as its own card in
        // a list.
        val item = row().apply { setPadding(dp(14), dp(14), dp(12), dp(14)); background = shape(Color.WHITE, 18, line) }
        // The icon sits in a 40 dp square with a tinted rounded background; the 9 dp start padding
        // pushes the 22 dp glyph inward in that square.
        item.addView(icon(action, red, 22).apply { background = shape(0xFFFBECEC.toInt(), 12); setPadding(dp(9), 0, 0, 0) }, LinearLayout.LayoutParams(dp(40), dp(40)))
        // Title and detail stack in one column; a blank detail adds no second line, so the title
        // alone centres beside the icon.
        val words = col(); add(words, text(title, 15f, black, true))
        if (detail.isNotBlank()) add(words, text(detail, 12f, muted), top = 3)
        // Weight 1 with zero width makes the text column take all space between the icon and the
        // arrow, so long titles wrap instead of pushing the arrow off.
        item.addView(words, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(12) })
        item.addView(icon("arrow", muted, 18), LinearLayout.LayoutParams(dp(18), dp(18)))
        click(item, onTap); add(layout, item, top = 10)
    }

    /**
     * An information dialog with one OK button that only closes it.
     */
    fun message(title: String, body: String) =
        activity.showAppDialog(AlertDialog.Builder(activity).setTitle(title).setMessage(body).setPositiveButton("OK", null).create())

    /**
     * The shorter overload passes an empty cancel action, so cancelling does nothing.
     */
    fun confirm(title: String, body: String, action: String, onOk: () -> Unit): Unit = confirm(title, body, action, onOk) {}

    /** onCancel runs for "Batal" and for a dialog dismissed with back or an outside tap. */
    fun confirm(title: String, body: String, action: String, onOk: () -> Unit, onCancel: () -> Unit): Unit = activity.showAppDialog(
        AlertDialog.Builder(activity).setTitle(title).setMessage(body)
            .setPositiveButton(action) { _, _ -> onOk() }.setNegativeButton("Batal") { _, _ -> onCancel() }
            .setOnCancelListener { onCancel() }.create()
    )

    /**
     * Builds a whole new page with a back arrow, replacing whatever was shown, and offers a retry
     * button that runs the given action.
     */
    fun error(title: String, message: String, retry: () -> Unit) {
        val box = card(); add(surface(title, activity.companyName(), true), box)
        add(box, icon("help", red, 36)); add(box, text(message, 15f, black), top = 14)
        add(box, button("Coba lagi", onTap = retry), top = 18)
    }

    /**
     * Replaces the page with a centred card holding a 42 dp tall spinner and the detail line
     * underneath.
     */
    fun loading(title: String, detail: String = "Memuat data…") {
        val box = card().apply { gravity = Gravity.CENTER_HORIZONTAL }; add(surface(title, activity.companyName(), true), box)
        add(box, ProgressBar(activity), 42); add(box, text(detail, 13f, muted).apply { gravity = Gravity.CENTER }, top = 12)
    }

    /**
     * Formats with Indonesian grouping, which uses dots, and puts a typographic minus before the
     * currency for negatives, for example -1500000 becomes "−Rp 1.500.000" and 2500 becomes "Rp
     * 2.500".
     */
    fun money(amount: Long): String = (if (amount < 0) "−" else "") + "Rp " + String.format(Locale("id", "ID"), "%,d", abs(amount))

    /** An ISO date-time in the company's zone; text that is not one is returned as it is. */
    fun companyTimestamp(value: String): String = runCatching {
        // OffsetDateTime.parse needs an explicit offset or Z, so text without one, such as a plain
        // local date-time, throws inside runCatching and comes back unchanged.
        OffsetDateTime.parse(value).atZoneSameInstant(activity.companyTimeZone().toZoneId())
            .format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale("id", "ID")))
    }.getOrDefault(value)

    /** Replaces the page with a new scrolling one and returns its body. */
    fun surface(title: String, subtitle: String, back: Boolean = false): LinearLayout = page(title, subtitle, back, false)

    /** The home page: greeting, company and the notification bell. */
    fun dashboardSurface(name: String): LinearLayout = page("Halo, $name", activity.companyName(), false, true).also { navigation("Beranda") }

    /**
     * Builds every normal page: clear empties the host, then the head row (optional back arrow,
     * titles, optional bell) and an empty body are stacked in a padded column, and only body is
     * returned for the caller to fill.
     */
    private fun page(title: String, subtitle: String, back: Boolean, bell: Boolean): LinearLayout {
        // clear runs first so scroll and badge never point at views from the previous page.
        val host = clear()
        val content = col().apply { setPadding(dp(20), dp(18), dp(20), dp(32)) }
        val head = row()
        // The back arrow is a 40 dp tap target with a 6 dp gap before the titles;
        // SurfaceBackAction receives this toolkit.
        if (back) head.addView(icon("back", black, 24).also { click(it, SurfaceBackAction(this)); it.contentDescription = "Kembali" }, LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginEnd = dp(6) })
        val titles = col(); add(titles, text(title, 24f, black, true))
        if (subtitle.isNotBlank()) add(titles, text(subtitle, 13f, muted), top = 3)
        head.addView(titles, LinearLayout.LayoutParams(0, -2, 1f))
        // The bell is built only on the home page, which is the only caller passing bell as true.
        if (bell) FrameLayout(activity).also { frame ->
            frame.addView(icon("bell", black, 24), FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER))
            frame.background = shape(Color.WHITE, 22, line); frame.contentDescription = "Notifikasi"
            // badge must be assigned before bellCount runs on the next line, since bellCount only
            // acts when badge is non-null.
            badge = text("", 10f, Color.WHITE, true).apply { gravity = Gravity.CENTER; background = shape(red, 9) }
                .also { frame.addView(it, FrameLayout.LayoutParams(dp(18), dp(18), Gravity.TOP or Gravity.END)) }
            // Fills the badge from the activity's current unread count right away, so a fresh home
            // page shows the number without waiting for a refresh.
            bellCount()
            // Tapping the bell hands this toolkit and the bell frame to BellAction, and the frame
            // is a 44 dp square at the end of the head row.
            click(frame, BellAction(this, frame)); head.addView(frame, LinearLayout.LayoutParams(dp(44), dp(44)))
        }
        add(content, head)
        val body = col(); add(content, body, top = 20)
        // isFillViewport stretches a short page to the full height, so the canvas colour fills the
        // screen; the new scroll view is saved for the scroll position helpers.
        scroll = ScrollView(activity).apply { isFillViewport = true; setBackgroundColor(canvas); addView(content) }
        // The scroll view is attached to the host before Motion.enter is given the content.
        host.addView(scroll); Motion.enter(content)
        return body
    }

    /** Empties R.id.nativeHost for a new page. */
    private fun clear(): FrameLayout { scroll = null; badge = null; return activity.findViewById<FrameLayout>(R.id.nativeHost)!!.apply { removeAllViews() } }

    /** The dark full-height camera page; the camera frame inside takes the remaining height. */
    fun cameraSurface(live: Boolean): LinearLayout {
        // clear resets scroll to null, so contentScrollY reports 0 and restoreContentScroll does
        // nothing while the camera page is shown.
        val host = clear()
        // The camera page hides the bottom tabs and highlights none.
        navigation(null, false)
        val body = col().apply {
            setPadding(dp(16), dp(14), dp(16), dp(12))
            // A live camera gets the ink gradient with square corners; otherwise the page is a
            // flat dark fill.
            background = if (live) gradient(ink, 0xFF041322.toInt(), 0) else ColorDrawable(0xFF0B0D10.toInt())
        }
        host.addView(body, FrameLayout.LayoutParams(-1, -1))
        return body
    }

    /**
     * Falls back to 0 when the current page has no scroll view, such as the camera or splash page.
     */
    fun contentScrollY(): Int = scroll?.scrollY ?: 0
    /**
     * The scroll is posted to run after the pending layout pass, when the new content has its
     * height; nothing happens when no scrolling page is shown.
     */
    fun restoreContentScroll(y: Int) { scroll?.let { s -> s.post { s.scrollTo(0, y) } } }

    /** The bottom tabs; selected null highlights none and visible false hides the bar. */
    fun navigation(selected: String?, visible: Boolean = true) {
        // The requested state is saved before the bar is looked up, so refreshNavigation can
        // repeat it even on a layout without the bar.
        tab = selected; tabsShown = visible
        // Returns quietly when the activity's layout has no bottomNav view.
        val nav = activity.findViewById<LinearLayout>(R.id.bottomNav) ?: return
        // The bar is rebuilt from scratch on each call, so repeated calls never duplicate tabs.
        nav.removeAllViews(); nav.visibility = if (visible) View.VISIBLE else View.GONE
        if (!visible) return
        // The glass background and padding are applied only when the bar is visible, since a
        // hidden bar returns on the line above.
        nav.background = GlassPanelDrawable(activity.resources.displayMetrics.density, bottomBar = true)
        nav.setPadding(dp(10), dp(8), dp(10), dp(14))
        // Each pair is the tab's label and its icon name; the label doubles as the route handed to
        // RouteShortcutAction, so renaming a tab changes where it leads.
        listOf("Beranda" to "home", "Aktivitas" to "calendar", "Layanan" to "grid", "Akun" to "user").forEach { (name, glyph) ->
            val color = if (name == selected) 0xFFE1BE76.toInt() else 0xFFB9C4CE.toInt()
            val item = col().apply { gravity = Gravity.CENTER_HORIZONTAL; setPadding(0, dp(6), 0, dp(6)); contentDescription = name }
            item.addView(LineIcon(activity, glyph, color), LinearLayout.LayoutParams(dp(24), dp(24)))
            // The selected tab's label is also bold, besides being recoloured.
            item.addView(text(name, 11f, color, name == selected))
            click(item, RouteShortcutAction(this, name)); nav.addView(item, LinearLayout.LayoutParams(0, -2, 1f))
        }
    }

    /**
     * Rebuilds the tabs with the saved selection and visibility and redraws the bell count; the
     * bell part does nothing on pages without a bell.
     */
    fun refreshNavigation() { navigation(tab, tabsShown); bellCount() }

    /**
     * badge is null on any page without the bell, and run on null skips the whole block.
     */
    private fun bellCount() = badge?.run {
        val unread = activity.notificationUnread
        // Counts above 99 are capped in the badge, for example 150 shows "99+", while the spoken
        // description still gives the full 150.
        text = if (unread > 99) "99+" else "$unread"; contentDescription = "$unread notifikasi belum dibaca"
        // A count of 0 or below hides the badge entirely rather than showing a zero.
        visibility = if (unread > 0) View.VISIBLE else View.GONE
    }

    /** Tiles three to a row; a route the access rules hide gets no tile. */
    fun shortcutGrid(parent: LinearLayout, items: List<Triple<String, String, String>>) {
        // Hidden routes are dropped before chunking, so the grid packs with no gaps; for example
        // seven visible items give rows of 3, 3 and 1.
        items.filter { visible(it.first) }.chunked(3).forEach { chunk ->
            val band = row().apply { gravity = Gravity.TOP }
            // Every row always gets three tiles; missing ones stay empty without a background or
            // click, so a row of one keeps its tile at one third of the width.
            repeat(3) { i ->
                val tile = col().apply { gravity = Gravity.CENTER_HORIZONTAL; setPadding(dp(6), dp(14), dp(6), dp(12)) }
                // The triple is unpacked as route, label and icon name, in that order.
                chunk.getOrNull(i)?.let { (route, label, glyph) ->
                    tile.background = shape(Color.WHITE, 18, line)
                    tile.addView(icon(glyph, red, 26), LinearLayout.LayoutParams(dp(26), dp(26)))
                    tile.addView(text(label, 12f, black, true).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
                    click(tile, RouteShortcutAction(this, route))
                }
                // Equal weights with 4 dp side margins split the row into three equal columns
                // whatever the screen width.
                band.addView(tile, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dp(4), 0, dp(4), 0) })
            }
            add(parent, band, top = 10)
        }
    }

    /** The Teknisi door shows when either technician feature does. */
    private fun visible(route: String) = if (route == TeknisiHub.ROUTE) TeknisiHub.visible(activity.routeVisible(TeknisiHub.ISP), activity.routeVisible(TeknisiHub.FSM)) else activity.routeVisible(route)

    /**
     * Shown while the account's modules are not ready; services falls back to it, and selected
     * keeps the caller's tab highlighted.
     */
    fun workspaceSync(selected: String) {
        val box = card().apply { gravity = Gravity.CENTER_HORIZONTAL }; add(surface("Menyiapkan layanan", activity.companyName()), box)
        navigation(selected)
        add(box, SyncOrbitView(activity), 150)
        // The activity's accessProblem text is shown as is under the animation.
        add(box, text(activity.accessProblem, 15f, black).apply { gravity = Gravity.CENTER }, top = 12)
        // The reload button hands this toolkit to ReloadModulesAction.
        add(box, button("Muat ulang layanan", onTap = ReloadModulesAction(this)), top = 18)
    }

    /**
     * The home page is built by the activity's employee screens, not here.
     */
    fun home(me: JSONObject) = activity.employee.dashboard(me)

    /** Initials until the own photo loads. */
    fun profileAvatar(sizeDp: Int): View = FrameLayout(activity).apply {
        // A corner radius of half the size turns the square into a circle, for example 56 dp gives
        // a 28 dp radius.
        background = shape(ink, sizeDp / 2)
        // The initial's text size is 0.4 of the avatar size, so a 56 dp avatar gets a 22.4 sp
        // letter.
        val initials = text(ProfileInitialLetter(activity.userName()).toString(), sizeDp * 0.4f, Color.WHITE, true).apply { gravity = Gravity.CENTER }
        // clipToOutline with the rounded transparent background clips the photo to the same circle
        // as the frame.
        val photo = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP; clipToOutline = true; background = shape(Color.TRANSPARENT, sizeDp / 2) }
        // The photo is added after the initials, so once it has an image it covers them.
        addView(initials, FrameLayout.LayoutParams(-1, -1)); addView(photo, FrameLayout.LayoutParams(-1, -1))
        contentDescription = "Foto profil"
        // The photo view and the initials are handed to the profile loader's callback.
        activity.loadOwnProfile(ProfilePhotoResult(AvatarImageCallback(photo, initials), activity))
    }

    /** The company logo, with the bundled mark until the logo has loaded once. */
    fun companyMark(): View = ImageView(activity).apply {
        // FIT_CENTER keeps the whole logo visible inside the view without cropping it.
        scaleType = ImageView.ScaleType.FIT_CENTER; contentDescription = "Logo perusahaan"
        // The decoded logo is kept on the activity, so later pages show it at once without another
        // download.
        val cached = activity.brandBitmap
        if (cached != null) setImageBitmap(cached) else {
            // The bundled mark stays in place until a download succeeds.
            setImageResource(R.drawable.cygap_mark)
            // LogoLoadedHandler receives this image view and is called once the load finishes.
            val loaded = LogoLoadedHandler(this)
            // The callback can receive null bytes, and decodeByteArray returns null for data it
            // cannot decode; decoding happens before switching to the UI thread.
            activity.companyLogo { bytes ->
                val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                // The cache is only set when decoding gave a bitmap, so a failed load is tried
                // again the next time a mark is built; the handler is called either way, with null
                // on failure.
                activity.runOnUiThread { if (bitmap != null) activity.brandBitmap = bitmap; loaded(bitmap) }
            }
        }
    }

    /**
     * A results page with a back arrow that keeps the Aktivitas tab highlighted and shows only the
     * receipt fields that have values.
     */
    fun attendanceReceipt(receipt: JSONObject) {
        val body = surface("Bukti kehadiran", activity.companyName(), true); navigation("Aktivitas")
        val box = card(); add(body, box)
        add(box, icon("shield", red, 36)); add(box, text("Kehadiran tercatat", 21f, black, true), top = 12)
        // label tries the keys in order and uses the first one present, with an empty string when
        // none is.
        val kind = receipt.label(arrayOf("type", "action", "flag"), "")
        // Rows whose value is blank are filtered out, so a receipt without a location has no
        // Lokasi row; the number row always has text, as a missing id reads "#0".
        listOf(
            "Nomor bukti" to "#${receipt.optLong("id")}",
            "Jenis" to when (kind) { "in" -> "Masuk"; "out" -> "Pulang"; else -> kind },
            "Waktu" to receipt.label(arrayOf("at_utc", "at", "created_at"), "").let(this::companyTimestamp),
            "Lokasi" to receipt.label(arrayOf("location_label", "location", "office"), ""),
            "Keterangan" to AttendanceNote.read(receipt).orEmpty(),
        ).filter { it.second.isNotBlank() }.forEach { (k, v) ->
            add(box, text(k, 11f, muted, true), top = 14); add(box, text(v, 15f, black), top = 3)
        }
        // Selesai always returns to the Beranda tab.
        add(body, button("Selesai", onTap = RouteShortcutAction(this, "Beranda")), top = 20)
    }

    /**
     * A full-screen waiting page with tabs hidden, shown before the account is ready.
     */
    fun splash() {
        val host = clear()
        navigation(null, false)
        val page = col().apply { gravity = Gravity.CENTER; background = GlassBackdrop() }
        page.addView(SyncOrbitView(activity), LinearLayout.LayoutParams(dp(180), dp(180)))
        page.addView(text("Menyiapkan akun…", 14f, 0xFFCAE7ED.toInt()).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
        host.addView(page, FrameLayout.LayoutParams(-1, -1))
    }

    /** The login page. The identity is reported on each change; the password goes to PasswordLogin. */
    fun login(identity: String, org: JSONObject?, problem: String?) {
        // The login page has no back arrow and hides the tabs.
        val body = surface("Masuk", "Gunakan akun perusahaan Anda"); navigation(null, false)
        val box = card(); add(body, box)
        add(box, ImageView(activity).apply { setImageResource(R.drawable.cygap_mark); scaleType = ImageView.ScaleType.FIT_START }, 44)
        add(box, text("Perusahaan", 12f, muted, true), top = 18)
        // Until a company is picked the box shows a muted prompt; a picked company's name is shown
        // in bold black.
        val company = text(org?.label("name") ?: "Pilih perusahaan", 15f, if (org == null) muted else black, org != null).apply {
            gravity = Gravity.CENTER_VERTICAL; minHeight = dp(50); setPadding(dp(14), dp(8), dp(14), dp(8)); background = shape(Color.WHITE, 14, line)
        }
        // Tapping the company box opens the search dialog below.
        click(company) { searchOrganizations() }; add(box, company, top = 7)
        add(box, text("Nama pengguna", 12f, muted, true), top = 14)
        // Every edit of the identity is passed to the activity, so the typed value survives a
        // rebuild of this page.
        val user = field("Nama pengguna atau email", identity).apply { addTextChangedListener(TextChangeWatcher { activity.recordLoginInput(it) }) }
        add(box, user, top = 7)
        add(box, text("Kata sandi", 12f, muted, true), top = 14)
        // The password type hides the typed characters; its text is read by PasswordLogin, which
        // gets this field.
        val pass = field("Kata sandi").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        add(box, pass, top = 7)
        add(box, CheckBox(activity).apply {
            // The checkbox starts from and writes straight back to the activity's loginRemember
            // flag.
            text = "Ingat saya"; setTextColor(black); isChecked = activity.loginRemember
            setOnCheckedChangeListener { _, checked -> activity.loginRemember = checked }
        }, top = 10)
        // The problem line is added only when the caller passed one.
        problem?.let { add(box, text(it, 13f, red), top = 8) }
        add(box, button("Masuk", onTap = PasswordLogin(pass, this)), top = 16)
        add(box, button("Masuk dengan sidik jari", false, PasswordFingerprint(this)), top = 10)
        add(box, button("Pindai QR identitas", false) { activity.scanIdentity() }, top = 10)
        // Opens the dialog where an activation link can be pasted.
        add(box, button("Aktifkan akun", false) { activation() }, top = 10)
    }

    /** An activation or reset link from the invitation; only a link to the API origin's page is opened. */
    private fun activation() {
        // The pasted text is read only when Buka is pressed and passed as is to openActivation.
        val link = field("Tautan aktivasi")
        activity.showAppDialog(AlertDialog.Builder(activity).setTitle("Aktifkan akun").setView(col().apply { setPadding(dp(22), dp(8), dp(22), 0); add(this, link) })
            .setPositiveButton("Buka") { _, _ -> activity.openActivation(link.text.toString()) }.setNegativeButton("Batal", null).create())
    }

    /** The activation page: the new password twice, for the user the page names. */
    fun activationForm(username: String?, save: (CharSequence, CharSequence, (String) -> Unit) -> Unit) {
        // With a known username the subtitle names the account; otherwise a generic prompt is
        // shown.
        val body = surface("Aktifkan akun", username?.let { "Akun $it" } ?: "Buat kata sandi", true); navigation(null, false)
        val form = NativeForm(activity, this, body)
        val first = form.text("Kata sandi baru"); val again = form.text("Ulangi kata sandi baru")
        // Both inputs are switched to password type after creation, replacing the plain type the
        // form gave them.
        listOf(first, again).forEach { it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        // This line is for the save callback's message, separate from the form's own error line,
        // and it is added after the form so it sits below the button.
        val problem = text("", 13f, red).apply { visibility = View.GONE }
        // Checks run first inside submit, so when periksa throws one of the exceptions submit
        // catches, save is never called and its message shows under the button.
        form.submit("Simpan kata sandi") {
            KspAktivasi.periksa(first.text, again.text, username)
            // save gets both texts and a callback that reveals the problem line with the message
            // it reports.
            save(first.text, again.text) { problem.text = it; problem.visibility = View.VISIBLE }
        }
        add(body, problem, top = 8)
    }

    /** The forced change of a temporary password. */
    fun passwordChange() {
        // The page title comes from PasswordChange.ROUTE; there is no back arrow and the tabs are
        // hidden.
        val body = surface(PasswordChange.ROUTE, "Kata sandi sementara perlu diganti"); navigation(null, false)
        val box = card(); add(body, box)
        // The three fields are kept in order: current, new, repeat; the handler receives them both
        // by position and as the list.
        val fields = listOf("Kata sandi sekarang", "Kata sandi baru", "Ulangi kata sandi baru").map { hint ->
            field(hint).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }.also { add(box, it, top = 10) }
        }
        val err = text("", 13f, red).apply { visibility = View.GONE }; add(box, err, top = 10)
        // The submit handler is constructed before its own button exists, so it gets a reference
        // that the next line fills with that button.
        val submit = Ref.ObjectRef<TextView?>()
        submit.element = button("Simpan kata sandi baru", onTap = PasswordChangeSubmit(Ref.BooleanRef(), submit, err, this, fields[0], fields[1], fields[2], fields))
        // element was assigned on the line above, so it is not null here.
        add(box, submit.element!!, top = 16)
        add(box, button("Keluar", false, PasswordChangeLogout(this)), top = 10)
    }

    /** The companies of this account; the active one is marked and tapping another switches to it. */
    fun organizations(orgs: List<JSONObject>) {
        // The subtitle names the company that is active now, and the Akun tab stays highlighted.
        val body = surface("Organisasi", "Perusahaan aktif: ${activity.companyName()}", true); navigation("Akun")
        orgs.forEach { org ->
            val active = org.optLong("id") == activity.companyId()
            // OrganizationSwitch receives the tapped company and the current id, and the active
            // company is tappable too.
            option(body, org.label("name"), if (active) "Aktif" else "Ketuk untuk beralih", "building", OrganizationSwitch(org, activity.companyId(), this))
        }
    }

    /** Personal data the company asks for before the rest of the app opens. */
    fun onboarding() {
        // A page without a back arrow or tabs, filled before the rest of the app is reachable.
        val body = surface("Lengkapi data diri", activity.companyName()); navigation(null, false)
        val form = NativeForm(activity, this, body)
        // linkedMapOf keeps the keys in insertion order, paired with their inputs; the number flag
        // gives signed decimal keyboards even for identity and account numbers.
        val fields = linkedMapOf("ktp_no" to form.text("NIK (16 digit)", number = true), "phone" to form.text("Nomor telepon", number = true),
            "address" to form.text("Alamat", multiline = true), "bank_name" to form.text("Nama bank"), "bank_account" to form.text("Nomor rekening", number = true))
        val birth = form.date("Tanggal lahir")
        // Codes matched by index to the labels on the next line: option 0 is "L", option 1 is "P".
        val genders = listOf("L", "P")
        val gender = form.choose("Jenis kelamin", listOf("Laki-laki", "Perempuan"))
        // OnboardingSave receives the keyed fields, the birth date, the codes and the gender
        // selection; submit shows what it throws under the button.
        form.submit("Simpan data diri", OnboardingSave(fields, birth, genders, gender, this))
        // Face registration and session reload are plain buttons outside the form, so they skip
        // the form's checks.
        add(body, button("Daftarkan wajah", false, OnboardingNavigateFace(this)), top = 10)
        add(body, button("Muat ulang akun", false, OnboardingRefreshSession(this)), top = 10)
    }

    /** The app lock: the content stays hidden until the fingerprint check passes. */
    fun lock(shown: Boolean) {
        // The lock view is a separate host layered with the app content, not a page in nativeHost,
        // so locking leaves the current page and its scroll intact.
        val host = activity.findViewById<FrameLayout>(R.id.lockHost)!!
        // INVISIBLE hides the content while keeping its layout, so the page comes back unchanged
        // on unlock.
        activity.findViewById<View>(R.id.appContent)!!.visibility = if (shown) View.INVISIBLE else View.VISIBLE
        // The host is emptied on every call, so repeated locks never stack pages and unlocking
        // leaves it empty.
        host.removeAllViews(); host.visibility = if (shown) View.VISIBLE else View.GONE
        if (!shown) return
        // Open dialogs are closed so none stays above the lock.
        activity.closeDialogs()
        val page = col().apply { gravity = Gravity.CENTER; background = GlassBackdrop(); setPadding(dp(32), 0, dp(32), 0) }
        page.addView(icon("fingerprint", Color.WHITE, 48), LinearLayout.LayoutParams(dp(48), dp(48)))
        add(page, text("Aplikasi terkunci", 22f, Color.WHITE, true).apply { gravity = Gravity.CENTER }, top = 16)
        // The unlock button uses the same fingerprint handler as the login page.
        add(page, button("Buka dengan sidik jari", onTap = PasswordFingerprint(this)), top = 24)
        add(page, button("Keluar", false) { activity.logout() }, top = 10)
        host.addView(page, FrameLayout.LayoutParams(-1, -1))
    }

    /** The company picker: typing searches after a pause, and a tapped result becomes loginOrg. */
    private fun searchOrganizations() {
        // The dialog body: a query field and a result list in a scroll view.
        val root = col().apply { setPadding(dp(22), dp(8), dp(22), 0) }
        val query = field("Nama atau kode perusahaan"); add(root, query)
        val results = col(); add(results, text("Ketik nama atau kode perusahaan.", 13f, muted))
        // The result list scrolls inside a fixed 300 dp box, 12 dp below the query.
        add(root, ScrollView(activity).apply { addView(results) }, 300, 12)
        // The dialog is created before the watcher, because the search handler needs it to close
        // on a choice.
        val dialog = AlertDialog.Builder(activity).setTitle("Pilih perusahaan").setView(root).setNegativeButton("Tutup", null).create()
        // The watcher's handler gets fresh holders, the activity's handler for delayed work, the
        // result list, this toolkit and the dialog.
        query.addTextChangedListener(TextChangeWatcher(OrganizationQueryHandler(Ref.ObjectRef(), Ref.IntRef(), activity.handler, results, this, dialog)))
        activity.showAppDialog(dialog)
    }

    fun services() {
        // Until modules are ready the sync page replaces the catalogue, with the Layanan tab
        // highlighted.
        if (!activity.modulesReady()) return workspaceSync("Layanan")
        val body = surface("Layanan", "Layanan yang aktif untuk akun Anda"); navigation("Layanan")
        // The catalogue keeps its fixed order; entries whose route the access rules hide are
        // dropped.
        val shown = SERVICES.filter { activity.routeVisible(it.first) }
        shown.forEach { (route, detail, glyph) ->
            val subtitle = if (route == OwnTaskEntry.HUB_TITLE) OwnTaskEntry.catalogSubtitle(activity.ownTaskEntry()) else detail
            // routeSubtitle receives the route and the chosen subtitle, and the route doubles as
            // the row title.
            option(body, route, activity.routeSubtitle(route, subtitle), glyph, RouteShortcutAction(this, route))
        }
        // The Teknisi row is appended after the catalogue when either technician feature is
        // visible; its detail joins the visible entries with bullets.
        val isp = activity.routeVisible(TeknisiHub.ISP); val fsm = activity.routeVisible(TeknisiHub.FSM)
        // When direct gives a route, the row opens it straight away; otherwise the row opens the
        // Teknisi hub.
        if (TeknisiHub.visible(isp, fsm)) option(body, "Teknisi", TeknisiHub.entries(isp, fsm).joinToString(" • "), "location", RouteShortcutAction(this, TeknisiHub.direct(isp, fsm) ?: TeknisiHub.ROUTE))
        // The empty message appears only when no catalogue entry and no Teknisi row were shown.
        if (shown.isEmpty() && !TeknisiHub.visible(isp, fsm)) add(body, text("Belum ada layanan yang aktif untuk akun Anda.", 14f, muted), top = 10)
    }

    fun account(me: JSONObject) {
        // The Akun tab is highlighted and the page has no back arrow.
        val body = surface("Akun", activity.companyName()); navigation("Akun")
        val box = card(); val head = row()
        head.addView(profileAvatar(56), LinearLayout.LayoutParams(dp(56), dp(56)))
        // The name falls back to the activity's user name when the profile has none.
        val words = col(); add(words, text(me.label("name", fallback = activity.userName()), 19f, black, true))
        // Blank parts are dropped before joining, so both present gives "username • company", one
        // alone gives just that part, and none gives an empty line.
        add(words, text(listOf(me.label("username", fallback = ""), me.optJSONObject("org")?.label("name", fallback = "").orEmpty()).filter(String::isNotBlank).joinToString(" • "), 12f, muted), top = 3)
        head.addView(words, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(14) })
        add(box, head); add(body, box)
        option(body, "Profil saya", "Data diri dan kehadiran bulan ini", "user") { activity.employee.profile(me) }
        // The switch option appears only when the Organisasi route is visible.
        if (activity.routeVisible("Organisasi")) option(body, "Ganti organisasi", "Pindah ke perusahaan lain", "building", RouteShortcutAction(this, "Organisasi"))
        // The update check is started with false from the account page.
        option(body, activity.getString(R.string.update_title), "Periksa versi terbaru aplikasi", "refresh") { activity.updater.check(false) }
        option(body, "Keluar", "Akhiri sesi di perangkat ini", "arrow") { activity.logout() }
    }

    /** The bell's popup: the company's notifications, and a way into the chat inbox. */
    fun notificationDropdown(bell: FrameLayout) {
        // The popup's parts are created first so the render function and the reply handler can
        // refill them.
        val items = col(); val footer = row(); val status = text("", 12f, muted)
        val infoTab = text("Info", 13f, black, true).apply { gravity = Gravity.CENTER }
        val chatTab = text("Chat", 13f, muted, true).apply { gravity = Gravity.CENTER }
        val root = card().apply { elevation = dp(10).toFloat() }
        root.addView(row().apply { addView(infoTab, LinearLayout.LayoutParams(0, dp(38), 1f)); addView(chatTab, LinearLayout.LayoutParams(0, dp(38), 1f)) })
        add(root, status, top = 8); add(root, ScrollView(activity).apply { addView(items) }); add(root, footer, top = 10)
        // A focusable popup 320 dp wide; the transparent background leaves only the card's rounded
        // shape visible.
        val popup = PopupWindow(root, dp(320), ViewGroup.LayoutParams.WRAP_CONTENT, true).apply { setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) }
        // info holds the latest notification reply, manual records that a tab was tapped, and
        // chats says which tab is showing.
        val info = Ref.ObjectRef<ApiReply?>(); val manual = Ref.BooleanRef(); val chats = Ref.BooleanRef()
        // The local render closes over every part, so each tab tap redraws from the current state.
        fun render() = notificationDropdownRender(popup, items, footer, info, this, infoTab, chatTab, manual, chats, status)
        // Tapping Info marks the choice as manual and shows the notification list.
        click(infoTab) { manual.element = true; chats.element = false; render() }
        // Tapping Chat marks the choice as manual and shows the chat rooms.
        click(chatTab) { manual.element = true; chats.element = true; render() }
        // The first render runs with info empty, so the popup opens on the loading message before
        // any reply arrives.
        render(); popup.showAsDropDown(bell, 0, dp(6), Gravity.END)
        // At most 20 notifications are requested; the reply handler gets the same popup parts and
        // holders, so it can store the reply and redraw.
        activity.request("/api/v1/notifications?limit=20", done = NotificationDropdownRefreshed(popup, info, this, items, footer, infoTab, chatTab, manual, chats, status))
    }

    /**
     * Helpers that take all their state as parameters, so callers outside a NativeUi method can
     * use them.
     */
    companion object {
        /** Catalogue of the Layanan tab: route, fallback subtitle, icon. */
        private val SERVICES = listOf(
            Triple("Absensi", "Kamera langsung • wajah dan lokasi", "scan"), Triple("Jadwal", "Jadwal kerja Anda", "calendar"),
            Triple("Tugas saya", OwnTaskEntry.CATALOG_DEFAULT, "calendar"), Triple("Riwayat absensi", "Kalender kehadiran", "clock"),
            Triple("Cuti saya", "Ajukan dan pantau cuti", "calendar"), Triple("Lembur saya", "Ajukan lembur", "clock"),
            Triple("Slip gaji", "Slip gaji final", "wallet"), Triple("Surat peringatan", "Teguran dan SP", "bell"),
            Triple("Kartu ID", "Kartu BPJS dan identitas", "card"), Triple("Notifikasi", "Pemberitahuan perusahaan", "bell"),
            Triple("iChat", "Percakapan internal perusahaan", "chat"),
            Triple("Driver", "Perjalanan dan nota", "car"),
            Triple("Lokasi langsung", "Lokasi tim", "location"), Triple("Koperasi", "Simpanan dan pinjaman", "wallet"),
            Triple("Karyawan", "Data karyawan", "user"), Triple("Shift kerja", "Jam kerja perusahaan", "clock"),
            Triple("Atur jadwal", "Penugasan tim", "calendar"), Triple("Kehadiran perusahaan", "Kehadiran hari ini", "building"),
            Triple("Rekap kehadiran", "Rekap per rentang tanggal", "grid"), Triple("Ringkasan keuangan", "Ringkasan perusahaan", "wallet"),
            Triple("Live chat", "Percakapan pelanggan", "chat"), Triple("WhatsApp Studio", "Pesan dan perangkat perusahaan", "chat"),
            Triple("Hotel", "Kamar", "building"), Triple("Tugas hotel", "Tugas kebersihan kamar", "calendar"),
        )

        /** Redraws the dropdown from the latest reply held in info. */
        fun notificationDropdownRender(
            popup: PopupWindow, items: LinearLayout, footer: LinearLayout, info: Ref.ObjectRef<ApiReply?>, ui: NativeUi,
            infoTab: TextView, chatTab: TextView, manuallySelected: Ref.BooleanRef, chats: Ref.BooleanRef, status: TextView,
        ) {
            // The active tab gets black text and a rounded fill; the other gets muted text and no
            // background.
            listOf(infoTab to !chats.element, chatTab to chats.element).forEach { (tab, on) ->
                tab.setTextColor(if (on) ui.black else ui.muted); tab.background = if (on) ui.shape(0xFFF1EEE6.toInt(), 12) else null
            }
            // Both lists are emptied first so a redraw never duplicates rows.
            items.removeAllViews(); footer.removeAllViews()
            // The chat tab returns before the notification part, so the status, rows and footer
            // below are only for Info.
            if (chats.element) {
                status.text = "Percakapan internal perusahaan."
                // Only rooms with unread messages are listed, at most five; when no live
                // connection exists, no rooms are listed.
                NotificationRuntime.live?.rooms?.filter { it.unread > 0 }?.take(5)?.forEach { room ->
                    ui.option(items, room.name, "${room.unread} belum dibaca • ${IChatContract.preview(room.last)}", "chat", NotificationDropdownOpenRoom(popup, ui, room))
                }
                // The inbox entry is always last in the chat list, and the return ends the render.
                return ui.option(items, "Buka chat internal", "Kotak masuk percakapan", "chat", NotificationDropdownOpenInbox(popup, ui))
            }
            val reply = info.element
            // rows is null unless the reply succeeded and its json yields an items list.
            val rows = reply?.takeIf { it.success }?.json?.records("items")
            // Status cases in order: no reply yet means loading, a failed or unreadable reply
            // shows its error or a default, an empty list says there are none, and rows clear the
            // status.
            status.text = when {
                reply == null -> "Memuat notifikasi…"
                rows == null -> reply.error ?: "Notifikasi belum dapat dimuat."
                rows.isEmpty() -> "Belum ada notifikasi."
                else -> ""
            }
            rows?.forEach { item ->
                val time = item.label(arrayOf("published_at", "created_at", "at"), "").takeIf(String::isNotBlank)?.let(ui::companyTimestamp)
                // The detail is the body and the time on separate lines, skipping blank parts.
                ui.option(items, item.label(arrayOf("title", "subject")), listOfNotNull(item.label(arrayOf("body", "message"), ""), time).filter(String::isNotBlank).joinToString("\n"), "bell", NotificationDropdownOpenItem(popup, ui, item))
            }
            // The mark-all button appears only when there are rows, and it then takes half the
            // footer with an 8 dp gap.
            if (!rows.isNullOrEmpty()) footer.addView(ui.button("Tandai dibaca", false, NotificationDropdownMarkAll(ui)), LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = ui.dp(8) })
            // Lihat semua is always in the footer, full width when it is alone.
            footer.addView(ui.button("Lihat semua", false, NotificationDropdownOpenAll(popup, ui)), LinearLayout.LayoutParams(0, -2, 1f))
        }

        /** One search; the reply is dropped by OrganizationResultsAction when a newer search started. */
        fun searchOrganizationsSearch(searchVersion: Ref.IntRef, results: LinearLayout, ui: NativeUi, dialog: AlertDialog, value: String) {
            // A blank query resets the list to the hint and sends no request.
            if (value.isBlank()) { results.removeAllViews(); ui.add(results, ui.text("Ketik nama atau kode perusahaan.", 13f, ui.muted)); return }
            // The trimmed query is URL-encoded; the version number is captured at send time and
            // passed with the shared holder, so the reply handler can compare the two.
            ui.activity.request("/api/v1/orgs/search?q=" + URLEncoder.encode(value.trim(), "UTF-8"), done = OrganizationResultsAction(dialog, searchVersion.element, searchVersion, results, ui))
        }
    }
}
