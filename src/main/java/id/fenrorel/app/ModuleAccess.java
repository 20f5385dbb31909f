/*
 * Holds one user's bootstrap context, made of a set of modules keyed by name plus self-service
 * flags, and answers which screens and requests that user may see or use. Each gating method
 * consults fresh, so a context for another company or user, one past its expiry, or one on a
 * client below the minimum version yields hidden or false. displayState and allows gate module
 * access through per-module flags, block reasons and key-prefixed permissions. selfState and
 * warningState gate the user's own data through the self-service flags. The static mappers strip
 * any query string and turn display labels and API paths into the module, capability or action
 * names those methods take.
 */
package id.fenrorel.app;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Context-bound display and action gates derived from a bootstrap context.
 * Unknown, disabled, unauthorised, company-mismatched, user-mismatched, expired, and client-old states all hide/deny.
 */
public final class ModuleAccess {
    /**
     * One module's reported state. The gating methods require route to equal the key plus ".home"
     * and minVersion to be at least 1, and they read reason as a block code.
     */
    public static final class Module {
        public final String key;
        public final String route;
        public final boolean enabled;
        public final boolean allowed;
        public final boolean operational;
        public final String reason;
        public final int minVersion;
        public final Set<String> permissions;

        public Module(final String aKey, final String aRoute, final boolean isEnabled, final boolean isAllowed,
                      final boolean isOperational, final int aMinVersion,
                      final Collection<String> aPermissions) {
            this(aKey, aRoute, isEnabled, isAllowed, isOperational, aMinVersion, aPermissions, "");
        }
        public Module(final String aKey, final String aRoute, final boolean isEnabled, final boolean isAllowed,
                      final boolean isOperational, final int aMinVersion,
                      final Collection<String> aPermissions, final String aBlockReason) {
            // A null reason is stored as empty text so the equals checks against block codes never
            // meet null; permissions are copied into an unmodifiable set.
            reason = aBlockReason == null ? "" : aBlockReason;
            key = aKey; route = aRoute; enabled = isEnabled; allowed = isAllowed;
            operational = isOperational;
            minVersion = aMinVersion;
            permissions = Collections.unmodifiableSet(new HashSet<>(aPermissions));
        }
    }

    public final long companyId;
    public final long userId;
    /**
     * Exclusive expiry, in the same units as the now passed to fresh; it is not validated, so a
     * past value simply closes every gate.
     */
    public final long validUntil;
    public final String version;
    private final int clientVersion;
    private final int minimumVersion;
    private final Map<String, Module> modules;
    public final boolean selfServicePresent;
    public final boolean employeeLinked;
    /**
     * Capabilities such as payslip_own that selfState grants once the module checks pass;
     * membership is the last step.
     */
    private final Set<String> selfCapabilities;

    public ModuleAccess(final long aCompanyId, final long aUserId, final long expiresAt,
                        final String aVersion, final int currentClientVersion, final int minimumClientVersion,
                        final Collection<Module> values) {
        this(aCompanyId, aUserId, expiresAt, aVersion, currentClientVersion, minimumClientVersion, values,
                false, false, Collections.emptySet());
    }

    public ModuleAccess(final long aCompanyId, final long aUserId, final long expiresAt,
                        final String aVersion, final int currentClientVersion, final int minimumClientVersion,
                        final Collection<Module> values, final boolean presentSelf, final boolean employeeReady,
                        final Collection<String> allowedSelf) {
        selfServicePresent = presentSelf; employeeLinked = employeeReady;
        selfCapabilities = Collections.unmodifiableSet(new HashSet<>(allowedSelf));
        // Expiry and client version are not checked here and only affect fresh, so a stale context
        // can be built but never opens anything.
        if (aCompanyId <= 0 || aUserId <= 0 || minimumClientVersion < 1 || aVersion == null || aVersion.isEmpty())
            throw new IllegalArgumentException("Invalid bootstrap context");
        companyId = aCompanyId; userId = aUserId; validUntil = expiresAt; version = aVersion;
        clientVersion = currentClientVersion; minimumVersion = minimumClientVersion;
        final Map<String, Module> copy = new HashMap<>();
        for (final Module module : values) {
            // put returns the earlier entry for a repeated key, which makes the duplicate check
            // part of the insert. An empty collection is accepted, and then every module lookup
            // falls through to hidden.
            if (module.key == null || module.key.isEmpty() || copy.put(module.key, module) != null) {
                throw new IllegalArgumentException("Duplicate or missing module");
            }
        }
        modules = Collections.unmodifiableMap(copy);
    }

    public boolean fresh(final long expectedCompanyId, final long expectedUserId, final long now) {
        // now must be non-negative and strictly before validUntil, so validUntil 1000 admits now
        // 999 but not 1000. A client version of 90 against a minimum of 91 fails whatever the ids.
        return expectedCompanyId == companyId && expectedUserId == userId
                && now >= 0 && now < validUntil && clientVersion >= minimumVersion;
    }

    /** Returns ready, hidden, maintenance, or subscription. */
    public String displayState(final String key, final long expectedCompanyId, final long expectedUserId,
                               final long now) {
        if (!fresh(expectedCompanyId, expectedUserId, now)) return "hidden";
        final Module module = modules.get(key);
        if (module == null || !module.enabled || module.minVersion < 1 || clientVersion < module.minVersion
                || !(key + ".home").equals(module.route)
                || "COMPANY_DISABLED".equals(module.reason)
                || "MODULE_DISABLED".equals(module.reason)
                || "ROLE_NOT_ALLOWED".equals(module.reason)) return "hidden";
        // Subscription is checked after the three hard block codes but before allowed and
        // permissions, so an expired module shows as subscription even to a user who could not
        // view it.
        if ("SUBSCRIPTION_EXPIRED".equals(module.reason)) return "subscription";
        // Viewing needs the key plus ".view", such as people.view; chat alone also accepts
        // chat.self. A module that passes reports maintenance instead of ready when it is not
        // operational.
        if (!module.allowed || (!module.permissions.contains(key + ".view")
                && !("chat".equals(key) && module.permissions.contains("chat.self")))) return "hidden";
        return module.operational ? "ready" : "maintenance";
    }

    public boolean allows(final String key, final String permission, final long expectedCompanyId,
                          final long expectedUserId, final long now) {
        // Requires the ready state, then repeats the module checks and looks for the key plus "."
        // plus the permission. So allows("people", "manage", ...) needs people.manage as well as
        // people.view.
        if (!"ready".equals(displayState(key, expectedCompanyId, expectedUserId, now))) return false;
        final Module module = modules.get(key);
        return module != null && module.enabled && module.allowed && module.operational && module.minVersion >= 1
                && clientVersion >= module.minVersion && (key + ".home").equals(module.route)
                && module.permissions.contains(key + "." + permission);
    }

    /** Evaluates the personal self-service prerequisites for a capability. */
    public String selfState(final String capability, final long expectedCompanyId, final long expectedUserId,
                            final long now) {
        // Unknown capabilities map to null and are hidden before any context check.
        final String module = selfModule(capability);
        if (module == null || !selfServicePresent || !employeeLinked || !fresh(expectedCompanyId, expectedUserId, now)) return "hidden";
        final Module value = modules.get(module);
        // Unlike displayState, this ignores allowed, the module permissions and ROLE_NOT_ALLOWED,
        // and grants access from selfCapabilities instead. Maintenance is reported before the
        // capability check, so a user without the capability still sees maintenance.
        if (value == null || !value.enabled || value.minVersion < 1 || clientVersion < value.minVersion
                || !(module + ".home").equals(value.route)
                || "COMPANY_DISABLED".equals(value.reason)
                || "MODULE_DISABLED".equals(value.reason)) return "hidden";
        if ("SUBSCRIPTION_EXPIRED".equals(value.reason)) return "subscription";
        if (!value.operational) return "maintenance";
        return selfCapabilities.contains(capability) ? "ready" : "hidden";
    }

    /** Returns the display state of the own-warning view, gated on the people module. */
    public String warningState(final long expectedCompanyId, final long expectedUserId, final long now) {
        // Needs both self-service flags, then applies the same people-module checks as selfState,
        // but no capability entry is required.
        if (!selfServicePresent || !employeeLinked || !fresh(expectedCompanyId, expectedUserId, now)) return "hidden";
        final Module module = modules.get("people");
        if (module == null || !module.enabled || module.minVersion < 1 || clientVersion < module.minVersion
                || !"people.home".equals(module.route)
                || "COMPANY_DISABLED".equals(module.reason)
                || "MODULE_DISABLED".equals(module.reason)) return "hidden";
        if ("SUBSCRIPTION_EXPIRED".equals(module.reason)) return "subscription";
        return module.operational ? "ready" : "maintenance";
    }

    /** True only for read-only requests to the own-warning endpoints. */
    public static boolean isOwnWarningPath(final String path, final boolean mutation) {
        // Only the text before the first question mark is compared, so /api/v1/sp/mine?page=2
        // matches while /api/v1/sp/mine/ does not; any mutation gives false.
        return !mutation && Arrays.asList("/api/v1/sp/active", "/api/v1/sp/mine",
                        "/api/v1/sp/detail")
                .contains(path.split("\\?", 2)[0]);
    }

    public boolean allowsSelf(final String capability, final long expectedCompanyId,
                              final long expectedUserId, final long now) {
        // Only the ready state grants access; subscription and maintenance both deny.
        return "ready".equals(selfState(capability, expectedCompanyId, expectedUserId, now));
    }

    /**
     * Several capabilities share a module: both attendance capabilities need attendance, and
     * leave_request and overtime_request both need leave.
     */
    public static String selfModule(final String capability) {
        switch (capability) {
            case "attendance_check":
            case "attendance_own_history": return "attendance";
            case "schedule_own": return "schedule";
            case "payslip_own": return "payroll";
            case "leave_request":
            case "overtime_request": return "leave";
            default: return null;
        }
    }

    /**
     * Labels that are not self-service, and unknown labels, give null.
     */
    public static String selfForRoute(final String route) {
        switch (route) {
            case "Absensi": return "attendance_check";
            case "Riwayat absensi": return "attendance_own_history";
            case "Jadwal": return "schedule_own";
            case "Slip gaji": return "payslip_own";
            case "Cuti saya": return "leave_request";
            case "Lembur saya": return "overtime_request";
            default: return null;
        }
    }

    public static String selfForPath(final String path, final boolean mutation) {
        // Query text is dropped before matching, so /api/v1/payslips/12?x=1 gives payslip_own.
        final String route = path.split("\\?", 2)[0];
        // Overtime paths are sent on with the query stripped, because overtimeSelf matches whole
        // strings.
        if (path.equals("/api/v1/overtime") || path.startsWith("/api/v1/overtime/")
                || path.startsWith("/api/v1/overtime?")) return overtimeSelf(route, mutation);
        // These two routes match before the mutation branch, so reads and writes map to the same
        // capability.
        if (route.equals("/api/v1/attendance/assignment")) return "schedule_own";
        if (route.equals("/api/v1/attendance/today")) return "attendance_check";
        // Only two write routes are self-service here; every other mutation outside overtime gives
        // null.
        if (mutation) {
            if (route.equals("/api/v1/attendance/check")) return "attendance_check";
            if (route.equals("/api/v1/leave")) return "leave_request";
            return null;
        }
        if (route.equals("/api/v1/attendance/policy")) return "attendance_check";
        if (Arrays.asList("/api/v1/attendance/today", "/api/v1/attendance/history",
                "/api/v1/attendance/history/full", "/api/v1/attendance/history/summary",
                        "/api/v1/attendance/receipt").contains(route)) {
            return "attendance_own_history";
        }
        if (Arrays.asList("/api/v1/schedule/today", "/api/v1/schedule/week",
                "/api/v1/schedule/detail").contains(route)) return "schedule_own";
        // The numeric pattern must match the whole route, so /api/v1/payslips/12 qualifies and
        // /api/v1/payslips/12/pdf does not.
        if (route.equals("/api/v1/payslips") || route.matches("/api/v1/payslips/[0-9]+")) return "payslip_own";
        if (Arrays.asList("/api/v1/leave/types", "/api/v1/leave/balance").contains(route)) return "leave_request";
        return null;
    }

    /** Maps an overtime request path to the overtime self-service capability, or null. */
    public static String overtimeSelf(final String path, final boolean mutation) {
        // The id must start with 1-9, so attachments/0 and attachments/007 are rejected. Writes
        // may target the root, the attachments collection or one attachment. Reads may target the
        // root, the attachment policy or one attachment.
        final boolean detail = path.matches("/api/v1/overtime/attachments/[1-9][0-9]*");
        return mutation
                ? (path.equals("/api/v1/overtime") || path.equals("/api/v1/overtime/attachments") || detail
                ? "overtime_request" : null)
                : (path.equals("/api/v1/overtime") || path.equals("/api/v1/overtime/attachments/policy") || detail
                ? "overtime_request" : null);
    }

    /** Maps a displayed route to its module. */
    public static String moduleForRoute(final String route) {
        // Several labels share a module, so Absensi and Rekap kehadiran both give attendance;
        // unknown labels give null.
        switch (route) {
            case "Absensi": case "Riwayat absensi": return "attendance";
            case "Jadwal": case "Atur jadwal": case "Shift kerja": return "schedule";
            case "Cuti saya": case "Lembur saya": return "leave";
            case "Karyawan": case "Surat peringatan": return "people";
            case "Slip gaji": return "payroll";
            case "Live chat": return "livechat";
            case "Koperasi": return "ksp";
            case "Kartu ID": return "cards";
            case "Kehadiran perusahaan": case "Rekap kehadiran": return "attendance";
            case "Ringkasan keuangan": return "finance";
            case "WhatsApp Studio": case "Perangkat WhatsApp": case "Pesan WhatsApp": return "whatsapp";
            case "Hotel": case "Tugas hotel": return "hotel";
            default: return null;
        }
    }

    /** Maps a concrete client endpoint to the module it belongs to. */
    public static String moduleForPath(final String path) {
        final String route = path.split("\\?", 2)[0];
        // Checks run in order and the first match wins; the sp prefix maps to people.
        if (route.equals("/api/v1/ksp") || route.startsWith("/api/v1/ksp/")) return "ksp";
        if (route.startsWith("/api/v1/sp/")) return "people";
        if (route.equals("/api/v1/people") || route.startsWith("/api/v1/people/")) return "people";
        // Only the overtime root and its attachments map to leave, so /api/v1/overtime/5 gives
        // null.
        if (route.equals("/api/v1/leave") || route.startsWith("/api/v1/leave/")
                || route.equals("/api/v1/overtime")
                || route.equals("/api/v1/overtime/attachments")
                || route.startsWith("/api/v1/overtime/attachments/")) {
            return "leave";
        }
        if (route.startsWith("/api/v1/finance/")) return "finance";
        if (route.startsWith("/api/v1/admin/")) return "settings";
        if (route.startsWith("/api/v1/payroll/")) return "payroll";
        if (route.startsWith("/api/v1/attendance/")) return "attendance";
        // This prefix has no trailing slash, so the bare /api/v1/schedule route and any route that
        // begins with that text map to schedule.
        if (route.startsWith("/api/v1/schedule")) return "schedule";
        if (route.equals("/api/v1/payslips") || route.startsWith("/api/v1/payslips/")) return "payroll";
        if (route.startsWith("/api/v1/hotel/")) return "hotel";
        if (route.startsWith("/api/v1/chat/")) return "livechat";
        if (route.startsWith("/api/v1/wa/")) return "whatsapp";
        if (route.startsWith("/api/v1/resto/")) return "restaurant";
        return null;
    }

    /**
     * Maps an exact supported request to a fixed action; query parameters never influence the result.
     */
    public static String actionForPath(final String path, final boolean mutation) {
        final String route = path.split("\\?", 2)[0];
        // moduleForPath strips the query itself, so ksp detection and the exact route checks below
        // see the same route.
        if ("ksp".equals(moduleForPath(path))) {
            if (mutation) {
                if (route.equals("/api/v1/ksp/sync")) return "collect";
                if (Arrays.asList("/api/v1/ksp/loans/apply", "/api/v1/ksp/loans/repay",
                        "/api/v1/ksp/loans/simulate").contains(route)) return "self";
                return null;
            }
            return Arrays.asList("/api/v1/ksp/context", "/api/v1/ksp/me",
                    "/api/v1/ksp/members/card", "/api/v1/ksp/products",
                    "/api/v1/ksp/collector/tasks", "/api/v1/ksp/loans/detail",
                    "/api/v1/ksp/payments/status", "/api/v1/ksp/receipts/pdf").contains(route)
                    ? "view" : null;
        }
        // Outside ksp every read is view, even for a path with no module; writes need an exact
        // route or id pattern.
        if (!mutation) return "view";
        if (route.equals("/api/v1/attendance/check")) return "create";
        if (Arrays.asList("/api/v1/people/save", "/api/v1/schedule/shifts/save",
                "/api/v1/schedule/assign", "/api/v1/schedule/duty").contains(route)) return "manage";
        if (route.equals("/api/v1/wa/channels") || route.matches("/api/v1/wa/channels/[0-9]+/disconnect")) {
            return "manage";
        }
        // A WhatsApp conversation reply is a write that needs only view, while channel setup and
        // disconnect need manage; /api/v1/wa/channels/7/disconnect gives manage.
        if (route.matches("/api/v1/wa/conversations/[0-9]+/reply")) return "view";
        if (Arrays.asList("/api/v1/chat/reply", "/api/v1/chat/handover", "/api/v1/chat/resolve").contains(route)) {
            return "manage";
        }
        return null;
    }
}
