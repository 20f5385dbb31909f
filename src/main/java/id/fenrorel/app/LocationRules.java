/*
 * Validates a location policy once at construction and then judges device position fixes against
 * it. The constructor accepts one of four modes, a non-blank version and a positive finite
 * accuracy limit, and copies the places into an unmodifiable list. Office and field modes need at
 * least one place. rejection checks the fix itself, then its accuracy, then, for office and field
 * only, whether the great-circle distance from distance falls inside any place's radius.
 */
package id.fenrorel.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Location policy that a device fix must satisfy before it is accepted. */
public final class LocationRules {
    public final String mode;
    public final String version;
    public final double maxAccuracy;
    public final List<Place> places;
    public LocationRules(final String aMode, final String aVersion, final double anAccuracy,
                         final List<Place> aPlaces) {
        // A null mode fails every equality check and is rejected here too, so later code can call
        // equals on mode directly.
        if ((!"office".equals(aMode) && !"off".equals(aMode) && !"field".equals(aMode) && !"free".equals(aMode))
                || aVersion == null || aVersion.trim().isEmpty() || !Double.isFinite(anAccuracy)
                || anAccuracy <= 0) throw new IllegalArgumentException("Unsupported location policy");
        // Only office and field compare fixes against places, so off and free may carry an empty
        // list.
        if ((aMode.equals("office") || aMode.equals("field")) && aPlaces.isEmpty())
            throw new IllegalArgumentException("No valid office configured");
        mode = aMode;
        version = aVersion;
        maxAccuracy = anAccuracy;
        places = Collections.unmodifiableList(new ArrayList<>(aPlaces));
    }
    /**
     * A named circle whose radius is compared with the output of distance, so it is in metres;
     * address is optional and may be null.
     */
    public static final class Place {
        public final long id; public final String name; public final double lat; public final double lng; public final double radius; public final String address;
        public Place(final long anId, final String aName, final double aLatitude, final double aLongitude,
                     final double allowedRadius) { this(anId, aName, aLatitude, aLongitude, allowedRadius, null); }
        public Place(final long anId, final String aName, final double aLatitude, final double aLongitude,
                     final double allowedRadius, final String aLabel) {
            if (anId < 0 || aName == null || aName.trim().isEmpty() || !coordinates(aLatitude, aLongitude)
                    || !Double.isFinite(allowedRadius) || allowedRadius <= 0)
                throw new IllegalArgumentException("Invalid office location");
            address = aLabel;
            id = anId; name = aName; lat = aLatitude; lng = aLongitude; radius = allowedRadius;
        }
    }
    public static boolean coordinates(final double aLatitude, final double aLongitude) {
        return Double.isFinite(aLatitude) && Double.isFinite(aLongitude)
                && Math.abs(aLatitude) <= 90 && Math.abs(aLongitude) <= 180;
    }

    /** Returns the rejection code for a device fix, or null when the fix is accepted. */
    public String rejection(final double rawLatitude, final double rawLongitude, final double rawAccuracy) {
        if (!coordinates(rawLatitude, rawLongitude) || !Double.isFinite(rawAccuracy)
                || rawAccuracy <= 0) return "GPS_INVALID";
        // Accuracy is checked before the mode, so a fix with accuracy 80 against a limit of 50 is
        // GPS_INACCURATE even in off or free mode.
        if (rawAccuracy > maxAccuracy) return "GPS_INACCURATE";
        if (mode.equals("off") || mode.equals("free")) return null;
        for (final Place place : places) {
            // The boundary is inclusive, and the first place whose circle contains the fix accepts
            // it, so the order of places does not change the outcome.
            if (distance(rawLatitude, rawLongitude, place.lat, place.lng) <= place.radius) return null;
        }
        return "OUTSIDE_OFFICE";
    }

    public static double distance(final double lat1, final double lng1, final double lat2, final double lng2) {
        final double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        final double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.pow(Math.sin(dLng / 2), 2);
        // Haversine formula with a mean Earth radius of 6371000 metres. h is clamped to [0,1]
        // because rounding can push it just past 1, and asin would then give NaN. Example: (0,0)
        // to (0,1) gives h of about 7.615e-5 and a distance of about 111195 metres.
        return 2 * 6371000 * Math.asin(Math.sqrt(Math.max(0, Math.min(1, h))));
    }
}
