/*
 * Holds an editable handover draft and round-trips it through snake_case JSON.
 */
package id.fenrorel.app

import org.json.JSONObject

/**
 * from() maps null to an empty draft and truncates each string, for example signer_role to 38
 * characters. It keeps csat only within 1..5, so an absent or 0 value becomes null, and json()
 * writes a null csat as JSONObject.NULL.
 */
data class FsmBastDraft(val snOld:String="",val snNew:String="",val signerName:String="",val signerRole:String="",val actionTakenEn:String="",val csat:Int?=null,val csatComment:String="",val ujiFungsi:Boolean=false){fun json():JSONObject=JSONObject().put("sn_old",snOld).put("sn_new",snNew).put("signer_name",signerName).put("signer_role",signerRole).put("action_taken_en",actionTakenEn).put("csat",csat ?: JSONObject.NULL).put("csat_comment",csatComment).put("uji_fungsi",ujiFungsi);companion object{fun from(o:JSONObject?)=o?.let{FsmBastDraft(it.optString("sn_old").take(160),it.optString("sn_new").take(160),it.optString("signer_name").take(120),it.optString("signer_role").take(38),it.optString("action_taken_en").take(4000),it.optInt("csat",0).takeIf{n->n in 1..5},it.optString("csat_comment").take(500),it.optBoolean("uji_fungsi"))}?: FsmBastDraft()}}
