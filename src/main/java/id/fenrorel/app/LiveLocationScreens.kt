/*
 * Shows a live team-location screen that loads map settings, polls paged snapshots of the latest
 * positions, and keeps a WebSocket open so that location events trigger an earlier, throttled
 * refresh. All state is changed on the main-looper handler. pause() and stop() bump a generation
 * counter, and each request, socket callback and delayed page captures it, so valid() makes stale
 * work drop out. open() builds the list view and calls resume(), which starts the refresh, age and
 * heartbeat loops. snapshot() replaces items only after every page has arrived, then connects the
 * socket if none exists. employee() swaps the body for a detail view that reuses the same items,
 * and back() or open() returns to the list.
 */
package id.fenrorel.app

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.LinearLayout
import android.widget.TextView
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class LiveLocationScreens(
    private val activity: MainActivity,
    private val ui: NativeUi,
) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Bumped by pause() and, through it, by stop(); async callbacks compare their captured value
     * against it and give up when it differs.
     */
    private var generation = 0
    private var running = false
    private var company = 0L
    private var user = 0L
    private var config = JSONObject()
    /**
     * Keyed by employee id in the order the pages delivered them; it is only replaced as a whole,
     * after a complete snapshot.
     */
    private val items = linkedMapOf<Long, JSONObject>()
    private var socket: WebSocket? = null
    private var ticket: Call? = null
    /**
     * Together with snapshotAt, this estimates the current server time, so that state ageing does
     * not depend on the device clock.
     */
    private var serverAt: Instant? = null
    private var snapshotAt = 0L
    /**
     * Last WebSocket event id accepted, seeded from the first snapshot page and passed into the
     * ticket URL.
     */
    private var cursor: String? = null
    private var wsReady = false
    /**
     * Keeps at most one event-driven snapshot waiting on the handler.
     */
    private var eventRefreshScheduled = false
    private var map: TeamMapView? = null
    private var detailMap: TeamMapView? = null
    private var list: LinearLayout? = null
    private var status: TextView? = null
    private var body: LinearLayout? = null
    /**
     * Non-null while the detail view is shown; render() and back() branch on it.
     */
    private var detailId: Long? = null
    private var detailState: TextView? = null
    private var detailTime: TextView? = null
    private var first = true
    /**
     * busy is set while snapshot pages load; dirty records socket events that arrive meanwhile;
     * nextAllowed is an elapsedRealtime gate shared with trail loads.
     */
    private var busy = false
    private var dirty = false
    private var nextAllowed = 0L
    /**
     * Holds one of the state keys or "all"; it is set only by the Apply button.
     */
    private var filter = "all"
    private var query = ""

    private val refresh = object : Runnable {
        override fun run() {
            // Ticks every 15 s, but snapshot() returns early when busy or throttled, so a tick may
            // fetch nothing.
            if (!running) return
            snapshot()
            handler.postDelayed(this, 15000L)
        }
    }
    private val age = object : Runnable {
        // Re-renders every 5 s without any network call, so an item can move from live to stale as
        // the estimated server time advances.
        override fun run() {
            if (!running) return
            render()
            handler.postDelayed(this, 5000L)
        }
    }
    private val heartbeat = object : Runnable {
        override fun run() {
            if (!running) return
            socket?.let(WssDiagnostics::heartbeat)
            handler.postDelayed(this, 25000L)
        }
    }

    /**
     * Fully resets the screen; clearing body makes resume() do nothing until open() runs again.
     */
    fun stop() { pause(); generation++; nextAllowed = 0; filter = "all"; query = ""; items.clear(); config = JSONObject(); cursor = null; first = true; busy = false; map = null; detailMap = null; list = null; status = null; body = null; detailId = null; detailState = null; detailTime = null }
    fun pause() {
        running = false; generation++; busy = false
        ticket?.cancel(); ticket = null
        socket?.cancel(); socket = null; wsReady = false; eventRefreshScheduled = false
        // Also drops pending page continuations and event refreshes, so none of them fire after a
        // pause.
        handler.removeCallbacksAndMessages(null)
        map?.pause(); detailMap?.pause()
    }
    /**
     * A screen that was never opened stays idle; if config is still empty, the first config
     * request did not succeed, so the whole screen is rebuilt instead.
     */
    fun resume() { if (body == null) return
        if (config.length() == 0) { open(); return }
        running = true
        // Clearing callbacks before posting keeps the three loops from running twice when resume()
        // is called while already running.
        map?.resume(); detailMap?.resume(); handler.removeCallbacksAndMessages(null)
        handler.post(refresh); handler.post(age); handler.post(heartbeat)
    }
    /**
     * Returns true when it consumed the back action by going from detail back to the list.
     */
    fun back() = if (detailId != null) { open(); true } else false

    /**
     * Besides the generation, this rejects replies after a change of company or user, or after
     * location permission or interaction readiness is lost.
     */
    private fun valid(g: Int) = running && g == generation && company == activity.chatCompany() && user == activity.chatUser() && activity.canViewLocations() && activity.interactionReady()

    fun open() {
        // stop() runs first so that callbacks from any earlier screen are invalidated before
        // company and user are captured for valid().
        stop(); company = activity.chatCompany(); user = activity.chatUser(); running = true
        val b = ui.surface("Lokasi langsung", "Pro • lokasi selama tugas aktif", true).also { body = it }
        ui.navigation("Layanan")
        status = ui.text("Menyinkronkan lokasi tim…", 13f, ui.muted).also{ui.add(b, it)}
        val g = generation
        activity.driverRequest("/api/v1/locations/config") { r ->
            if (!valid(g)) return@driverRequest
            if (!r.success) { failure(r); ui.add(b, ui.button("Coba lagi", false){open()}, margin = 16); return@driverRequest }
            // Accepts the settings either nested under "config" or as the top-level reply.
            config = r.json.optJSONObject("config") ?: r.json
            val tiles = config.optJSONObject("tiles") ?: JSONObject()
            val template = tiles.optString("url", tiles.optString("url_template"))
            // The map and its controls are built only for an https tile template, taken from "url"
            // with "url_template" as fallback; otherwise only the list appears.
            if (template.startsWith("https://")) {
                val m = TeamMapView(activity, ui, template, tiles.optInt("max_zoom", 19)).apply {
                    background = ui.shape(0xFFEAF2F6.toInt(), 18); clipToOutline = true
                    select = { id -> employee(id) }
                }
                ui.add(b, m, 280, 16)
                map = m
                ui.add(b, ui.text(tiles.optString("attribution", ""), 10f, ui.muted), margin = 5)
                val controls = ui.row()
                listOf("−" to { -1 }, "+" to { 1 }).forEach { (label,delta) ->
                    controls.addView(ui.button(label,false){map?.zoom(delta())}, LinearLayout.LayoutParams(ui.dp(48),ui.dp(48)))
                }
                controls.addView(ui.button("Semua titik", false){map?.fit()}, LinearLayout.LayoutParams(0,-2,1f))
                ui.add(b, controls, margin = 8)
            }
            ui.add(b, ui.text("Geser peta atau gunakan + / −. Pilih karyawan untuk melihat jejak. Titik abu-abu adalah posisi terakhir, bukan lokasi langsung.", 12f, ui.muted), margin = 12)
            val f = NativeForm(activity, ui, b)
            val search = f.text("Cari nama / departemen")
            val choice = f.choose("Status", listOf("Semua","Langsung","Tertunda","Menunggu","Berhenti"))
            ui.add(b, ui.button("Terapkan", false){
                query = search.text.toString().trim()
                // The chosen index maps, by position, to the filter keys; for example, index 2
                // gives "stale". Clamping keeps an out-of-range index inside the list.
                filter = listOf("all","live","stale","waiting","stopped")[choice.index.coerceIn(0,4)]
                render()
            }, margin = 8)
            list = ui.col().also{ui.add(b, it, margin = 16)}
            resume()
        }
    }

    /**
     * A 403 leaves the screen entirely. For a 429, retry_after_seconds of 600 is capped at 300 s,
     * and a missing value waits 30 s.
     */
    private fun failure(r: ApiReply) { if (r.status==403){stop();activity.navigate("Layanan");return}
        // Rate limited: wait as long as the server asks, between 1 and 300 seconds
        if (r.status==429) nextAllowed = SystemClock.elapsedRealtime() + r.json.optLong("retry_after_seconds",30).coerceIn(1,300)*1000
        status?.text = r.error ?: "Belum tersambung. Mencoba kembali…" }

    private fun snapshot() {
        // Skipped while a previous snapshot is still paging or while the rate gate is closed.
        if (!running || !activity.interactionReady() || busy || SystemClock.elapsedRealtime()<nextAllowed) return
        nextAllowed = SystemClock.elapsedRealtime() + 2500
        busy=true; dirty=false
        // Pages collect into a separate map, so a failure partway through leaves the shown items
        // untouched.
        val g=generation; val collected=linkedMapOf<Long,JSONObject>(); var firstCursor: String? = null
        // Loads every page of the latest positions before replacing the shown items
        fun page(next:String?){
            val query=if(next!=null) "&cursor=${URLEncoder.encode(next,"UTF-8")}" else ""
            activity.driverRequest("/api/v1/locations/latest?limit=100&filter=all$query"){ r->
                if(!valid(g)){if(g==generation)busy=false;return@driverRequest}
                if(!r.success){busy=false;failure(r);return@driverRequest}
                // Only the first page supplies the server time, the WebSocket cursor and the
                // current thresholds.
                if(next==null){serverAt=runCatching{Instant.parse(r.json.getString("generated_at"))}.getOrNull(); snapshotAt=SystemClock.elapsedRealtime(); firstCursor=r.json.optJSONObject("ws")?.opt("cursor")?.toString(); r.json.optJSONObject("thresholds")?.let{config.put("thresholds",it)} }
                // Items without a positive employee id are dropped; a repeated id on a later page
                // overwrites the earlier one.
                for(item in records(r.json,"items")){ item.optJSONObject("employee")?.optLong("id")?.takeIf{it>0}?.let{collected[it]=item}}
                val followingText=r.json.optString("next_cursor")
                // A JSON null can come back from optString as the text "null", so that is treated
                // like a missing cursor.
                val following=if(followingText.isBlank()||followingText=="null")null else followingText
                // The next page is requested 2.5 s later. A cursor equal to the one just requested
                // ends paging instead of looping.
                if(following!=null&&following!=next){handler.postDelayed({if(valid(g))page(following) else if(g==generation)busy=false},2500L);return@driverRequest}
                items.clear(); items.putAll(collected)
                busy=false
                // The socket connects only after the first complete snapshot, resuming from that
                // snapshot's cursor.
                if(socket==null){cursor=firstCursor; connect()}
                status?.text = if(wsReady)"Terhubung • ${items.size} karyawan" else "Diperbarui • ${items.size} karyawan • sinkronisasi berkala"
                render(); if(first){map?.fit(); first=false}
                // Events that arrived during paging get one follow-up snapshot 2 s later.
                if(dirty)handler.postDelayed({snapshot()},2000L)
            }
        }
        page(null)
    }

    private fun render(){
        // Thresholds may sit under "thresholds" or directly in the config.
        val thresh=config.optJSONObject("thresholds")?:config
        val labels=mapOf("live" to "Langsung","stale" to "Tertunda","waiting" to "Menunggu GPS","stopped" to "Berhenti","expired" to "Kedaluwarsa","none" to "Belum berbagi")
        // In detail mode, only the selected employee is updated, and the list and main map are
        // left alone.
        detailId?.let{id->
            val item=items[id]
            if(item==null){detailMap?.points(emptyList()); detailState?.text="Lokasi tidak tersedia dalam cakupan Anda"; detailTime?.text=""; return}
            val state=renderState(thresh,item)
            // The label comes from the server's states map, then the local labels, then the raw
            // state key.
            detailState?.text=config.optJSONObject("states")?.optString(state)?.takeIf{it.isNotBlank()} ?: labels[state] ?: state
            val point=item.optJSONObject("point"); detailTime?.text=point?.optString("received_at")?.let(::time)?:"Belum ada titik lokasi"
            val pair=LiveLocationRules.point(point); val e=item.optJSONObject("employee")
            detailMap?.points(pair?.let{listOf(TeamPin(id,e?.optString("name").orEmpty(),it.first,it.second,if(state=="live")0xFF168466.toInt()else ui.muted))} ?: emptyList())
            return
        }
        // Search is case-insensitive over the name and department joined by a space.
        val shown=items.values.filter{ item->val e=item.optJSONObject("employee")?:JSONObject()
            (filter=="all"||renderState(thresh,item)==filter)&&(query.isBlank()||(e.optString("name")+" "+e.optString("department")).contains(query,true)) }
        // Items without a usable point appear in the list but get no pin; live pins are green and
        // all others grey.
        map?.points(shown.mapNotNull{item->val pair=LiveLocationRules.point(item.optJSONObject("point"))?:return@mapNotNull null; val e=item.getJSONObject("employee")
            TeamPin(e.getLong("id"), e.optString("name"), pair.first, pair.second, if(renderState(thresh,item)=="live")0xFF168466.toInt() else 0xFF8C9BA5.toInt()) })
        val l=list?:return; l.removeAllViews()
        if(shown.isEmpty())ui.add(l,ui.text("Tidak ada karyawan pada pilihan ini.",14f,ui.muted))
        for(item in shown){ val e=item.optJSONObject("employee")?:continue; val point=item.optJSONObject("point")
            val card=ui.card(); ui.add(card,ui.text(e.optString("name"),16f,ui.black,true))
            val st=renderState(thresh,item); val stateLabel=config.optJSONObject("states")?.optString(st)?.takeIf{it.isNotBlank()} ?: labels[st] ?: st
            ui.add(card,ui.text(stateLabel,12f,if(st=="live")ui.blue else ui.muted),margin=7)
            ui.add(card,ui.text(point?.optString("received_at")?.let(::time)?:"Belum ada titik lokasi",12f,ui.muted),margin=5)
            card.setOnClickListener{employee(e.optLong("id"))}; ui.add(l,card,margin=10)
        }
    }
    private fun renderState(thresh:JSONObject,item:JSONObject):String{
        // For example, if the snapshot was generated at 10:00:00 and 40 s of elapsed time have
        // passed, now is 10:00:40. Without a server time, the device clock is used. Thresholds
        // default to 90 s fresh and 600 s expiry.
        val now=serverAt?.plusMillis((SystemClock.elapsedRealtime()-snapshotAt).coerceAtLeast(0))?:Instant.now()
        return LiveLocationRules.state(item,now,thresh.optInt("fresh_seconds",90),thresh.optInt("expire_seconds",600))
    }
    /**
     * An unparseable timestamp shows the fallback text instead of throwing.
     */
    private fun time(v:String)=runCatching{DateTimeFormatter.ofPattern("dd MMM yyyy • HH:mm:ss z",Locale("id","ID")).withZone(ZoneId.systemDefault()).format(Instant.parse(v))}.getOrElse{"Waktu belum tersedia"}

    /**
     * Replaces the body with a detail screen; unknown ids, or items without an employee, are
     * ignored.
     */
    private fun employee(id:Long){ val item=items[id]?:return; val e=item.optJSONObject("employee")?:return; detailId=id; map?.focus(id)
        val point=item.optJSONObject("point"); val b=ui.surface(e.optString("name"),"Lokasi tugas • waktu perangkat",true).also{body=it}
        // state_label is only a first value; the render() call at the end overwrites it with the
        // computed state.
        ui.navigation("Layanan"); val card=ui.card(); detailState=ui.text(item.optString("state_label"),18f,ui.black,true).also{ui.add(card,it)}
        detailTime=ui.text(point?.optString("received_at")?.let(::time)?:"Belum ada titik lokasi",13f,ui.muted).also{ui.add(card,it,margin=10)}
        point?.optJSONObject("task")?.let{ui.add(card,ui.text(it.optString("title"),16f,ui.black),margin=12)}; ui.add(b,card)
        val pair=LiveLocationRules.point(point); val tiles=config.optJSONObject("tiles")?:JSONObject(); val template=tiles.optString("url",tiles.optString("url_template"))
        if(pair!=null&&template.startsWith("https://")){ val preview=TeamMapView(activity,ui,template,tiles.optInt("max_zoom",19)); detailMap=preview
            ui.add(b,preview,240,16)
            preview.points(listOf(TeamPin(id,e.optString("name"),pair.first,pair.second,ui.blue)),true)
            ui.add(b,ui.text(tiles.optString("attribution"),10f,ui.muted),margin=5)
        }
        val f=NativeForm(activity,ui,b); val date=f.date("Tanggal jejak", LocalDate.now().toString())
        val result=ui.col().also{ui.add(b,it,margin=12)}
        f.submit("Lihat jejak lokasi"){
            // Shares the rate gate with snapshot(); the exception carries the wait message back to
            // the form.
            if(SystemClock.elapsedRealtime()<nextAllowed)throw IllegalArgumentException("Tunggu sebentar sebelum memuat jejak lagi.")
            nextAllowed=SystemClock.elapsedRealtime()+2500
            // A malformed date makes LocalDate.parse throw inside the submit handler, before any
            // request is sent.
            val day=LocalDate.parse(date.text.toString()); val g=generation
            activity.driverRequest("/api/v1/locations/$id/trail?date=$day"){ r->
                if(!valid(g)||detailId!=id)return@driverRequest; result.removeAllViews()
                if(!r.success){if(r.status==403){stop();activity.navigate("Layanan")}else{failure(r);ui.add(result,ui.text(r.error?:"Belum dimuat",14f,ui.muted))}; return@driverRequest}
                // Trail points that LiveLocationRules.point cannot read are skipped, and only the
                // remaining points are counted.
                val points=records(r.json,"points").mapNotNull{LiveLocationRules.point(it)}
                ui.add(result,ui.text("${points.size} titik • $day",14f,ui.black,true))
                val tilesNow=config.optJSONObject("tiles")?:JSONObject(); val tileUrl=tilesNow.optString("url",tilesNow.optString("url_template"))
                if(points.isNotEmpty()&&tileUrl.startsWith("https://")){
                    TeamMapView(activity,ui,tileUrl,tilesNow.optInt("max_zoom",19)).also{ui.add(result,it,300,12); map=it; it.trail(points)}
                    ui.add(result,ui.text(tilesNow.optString("attribution"),10f,ui.muted),margin=5)
                }else ui.add(result,ui.text("Tidak ada jejak untuk tanggal ini.",14f,ui.muted),margin=12)
            }
        }
        render(); ui.add(b,ui.button("Kembali ke peta",false){open()},margin=20)
    }

    private fun connect(){
        // Only one ticket request or socket exists at a time; a failure simply leaves the screen
        // on periodic polling.
        if(!running||socket!=null||ticket!=null||!activity.canViewLocations())return; val g=generation; val api=activity.chatApi()
        ticket=api.call("/api/v1/ws/ticket", JSONObject().put("device","CyGap Android locations")){ r->
            handler.post{ if(!valid(g)){if(g==generation)ticket=null;return@post}; ticket=null
                if(!r.success)return@post
                // Only schema version 1 is accepted; any other reply, or a URL that cannot be
                // built, leaves no socket.
                val url=runCatching{ require(r.json.getInt("schema_version")==1); IChatContract.ticketUrl(api.base,r.json,cursor) }.getOrNull()?:return@post
                socket=SelfHostedLiveSocket.client(api.http,25L).newWebSocket(Request.Builder().url(url).build(),object:WebSocketListener(){
                    override fun onOpen(ws:WebSocket,response:Response){handler.post{if(!valid(g)){ws.cancel();return@post}; wsReady=true; status?.text="Terhubung • ${items.size} karyawan"}}
                    // Messages longer than 262144 characters are dropped before any parsing.
                    override fun onMessage(ws:WebSocket,text:String){if(text.length>262144)return; handler.post{ if(!valid(g))return@post
                        val j=runCatching{JSONObject(text)}.getOrNull()?:return@post; if(j.has("company_id")&&j.optLong("company_id")!=company)return@post
                        // Events whose id does not raise the cursor are treated as already seen
                        // and ignored.
                        val id=j.opt("id")?.toString()?:return@post; val next=IChatContract.higherCursor(cursor,id)?:return@post; cursor=next
                        // Location events only mark the data dirty; one throttled snapshot picks them up
                        if(j.optString("topic")=="lokasi"&&j.optString("event") in setOf("titik","sesi")){ dirty=true; if(!busy&&!eventRefreshScheduled){eventRefreshScheduled=true; handler.postDelayed({eventRefreshScheduled=false; snapshot()},maxOf(2500L,nextAllowed-SystemClock.elapsedRealtime()))}}
                    }}
                    // The close code is echoed back to complete the closing handshake.
                    override fun onClosing(ws:WebSocket,code:Int,reason:String){ws.close(code,null); end(ws)}
                    override fun onClosed(ws:WebSocket,code:Int,reason:String)=end(ws)
                    override fun onFailure(ws:WebSocket,t:Throwable,response:Response?)=end(ws)
                    // The identity check stops a late callback from an old socket from clearing a
                    // newer one.
                    private fun end(ws:WebSocket){handler.post{if(socket!==ws)return@post; socket=null; wsReady=false; status?.text="Sinkronisasi berkala aktif"}}
                })
            }
        }
    }
}
