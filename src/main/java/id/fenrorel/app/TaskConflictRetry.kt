/*
 * Keeps a task create, update or move request that the server refused with a 409 TASK_CONFLICT, so
 * it can be sent again with force set. from returns null unless the request, the reply and a
 * blocking report all match. The body is stored as a string, so later changes to the caller's
 * object do not reach confirmedBody.
 */
package id.fenrorel.app

import org.json.JSONObject

class TaskConflictRetry private constructor(
    val report: TaskConflictReport,
    private val snapshot: String,
) {
    /**
     * Builds a new object on each call.
     */
    fun confirmedBody(): JSONObject = JSONObject(snapshot).put("force", true)

    companion object {
        // runCatching turns every failed check or parse error into null.
        fun from(path: String, method: String, body: JSONObject, reply: ApiReply): TaskConflictRetry? =
            runCatching {
                // Ids must be positive with no leading zero: "/api/v1/tasks/12" matches,
                // "/api/v1/tasks/0" does not.
                require((method == "POST" && path == "/api/v1/tasks" ||
                    method == "PATCH" && path.matches(Regex("/api/v1/tasks/[1-9][0-9]*")) ||
                    method == "POST" && path.matches(Regex("/api/v1/tasks/[1-9][0-9]*/move"))) &&
                    body.opt("force") != true && reply.status == 409 && reply.errorCode == "TASK_CONFLICT")
                val report = TaskConflictReport.parse(reply.json)
                // A report holding only warnings gives null.
                require(report.blocking)
                TaskConflictRetry(report, body.toString())
            }.getOrNull()
    }
}
