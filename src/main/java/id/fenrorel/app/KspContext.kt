/*
 * Parses the server's session reply into a context, rejecting it unless ok is true, org_id matches
 * the scope's tenant and the role is known; role itself is not kept.
 */
package id.fenrorel.app

import org.json.JSONObject

data class KspContext(val tenant: Long, val member: Long, val permissions: Set<String>, val design: String) {
  fun allows(permission: String) = permission in permissions
  companion object {
    fun parse(j: JSONObject, scope: KspScope): KspContext {
      require(j.opt("ok") == true && KspContract.integer(j, "org_id", 1) == scope.tenant) { "Konteks koperasi tidak cocok." }
      require(j.getString("role") in setOf("ketua","manajer","teller","kolektor","kasir","anggota")) { "Peran koperasi tidak dikenali." }
      val p = j.getJSONArray("permissions"); val permissions = (0 until p.length()).map { p.getString(it) }.toSet()
      // A null member_id becomes 0; tenant comes from the scope, not the reply.
      return KspContext(scope.tenant, if (j.isNull("member_id")) 0 else KspContract.integer(j, "member_id"), permissions, j.getString("design_version"))
    }
  }
}
