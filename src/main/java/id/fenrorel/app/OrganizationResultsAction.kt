/*
 * Renders one organization search reply into the results list. It ignores replies that arrive
 * after the dialog has closed or after a newer search has started. On failure or an unreadable
 * payload it shows one red message. Otherwise it lists each organization as a tappable row with
 * its name and a code and city line.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class OrganizationResultsAction(private val dialog: AlertDialog, private val version: Int, private val searchVersion: Ref.IntRef, private val results: LinearLayout, private val ui: NativeUi) : (ApiReply) -> Unit {
                        override fun invoke(reply: ApiReply) {
                            // version is the value this reply was created with. If the query
                            // handler has bumped searchVersion since then, the reply is stale: for
                            // example, 3 against a current 5 returns early.
                            if (!dialog.isShowing || version != searchVersion.element) return
                            // Clearing happens only after the staleness check, so a stale reply
                            // never wipes newer results.
                            results.removeAllViews()
                            if (!reply.success) {
                                ui.add(results, ui.text(reply.error ?: "Belum dapat mencari", 13f, ui.red))
                                return
                            }
                            // The list may come under either key. A payload with neither key
                            // counts as unreadable rather than as having no matches.
                            if (reply.json.optJSONArray("orgs") == null && reply.json.optJSONArray("items") == null) {
                                ui.add(results, ui.text("Data perusahaan belum dapat dibaca. Coba lagi.", 13f, ui.red))
                                return
                            }
                            val orgs = records(reply.json, "orgs", "items")
                            // An empty list still reaches the loop below, which then adds nothing
                            // after the message.
                            if (orgs.isEmpty()) ui.add(results, ui.text("Organisasi tidak ditemukan.", 13f, ui.muted))
                            orgs.forEach { org ->
                                val row = ui.col().apply {
                                    setPadding(0, ui.dp(14), 0, ui.dp(14))
                                    ui.add(this, ui.text(org.label("name"), 14f, ui.ink, true))
                                    ui.add(
                                        this,
                                        ui.text(
                                            listOf(org.label("code", fallback = ""), org.label("city", fallback = ""))
                                                .filter(String::isNotBlank)
                                                .joinToString(" • "),
                                            11f,
                                            ui.muted,
                                        ),
                                        topDp = 5,
                                    )
                                    ui.click(this, OrganizationPickAction(dialog, ui, org))
                                }
                                ui.add(results, row)
                            }
                        }
                    }
