/*
 * Stores and deletes hand-entered location rows in table geoip. Each row is keyed by an address
 * range held as a BigInteger start and end. Both methods parse startip and endip the same way, and
 * endip falls back to the startip text, so a single address becomes a one-address range. An update
 * deletes any row with the same exact bounds before inserting, so saving a range again replaces
 * its row instead of adding a second one.
 */
package ros;

import java.io.PrintWriter;
import java.math.BigInteger;
import java.util.Hashtable;

/**
 * Locations given to address ranges by hand ("Add GEO To IPs"), kept in table geoip.
 */
public class CGeoIPManager {
    ROS ros;

    public CGeoIPManager(ROS ros) {
        this.ros = ros;
    }

    /**
     * Params startip, endip (defaults to startip), country, city, latitude, longitude.
     */
    public void updateGeoIP(PrintWriter out, Hashtable params, CUser user) {
        BigInteger start = CROSUtils.inet_atob(CROSUtils.getParamValue(params, "startip", ""));
        BigInteger end = CROSUtils.inet_atob(CROSUtils.getParamValue(params, "endip", CROSUtils.getParamValue(params, "startip", "")));
        // A null from either parse stops the request before any database change.
        if (start == null || end == null) {
            out.println("Invalid address range");
            return;
        }
        // Only the row with exactly this start and end pair is deleted; an overlapping range with
        // other bounds is kept.
        ros.databaseManager.executePrepared("delete from geoip where startip=? and endip=?", new Object[]{start, end});
        ros.databaseManager.executePrepared("insert into geoip (startip,endip,country,city,latitude,longitude,creator) values (?,?,?,?,?,?,?)",
                new Object[]{start, end, CROSUtils.getParamValue(params, "country", ""), CROSUtils.getParamValue(params, "city", ""),
                        Double.parseDouble(CROSUtils.getParamValue(params, "latitude", "0")), Double.parseDouble(CROSUtils.getParamValue(params, "longitude", "0")), user.getEmail()});
    }

    /**
     * Params startip, endip (defaults to startip).
     */
    public void removeGeoIP(PrintWriter out, Hashtable params, CUser user) {
        BigInteger start = CROSUtils.inet_atob(CROSUtils.getParamValue(params, "startip", ""));
        BigInteger end = CROSUtils.inet_atob(CROSUtils.getParamValue(params, "endip", CROSUtils.getParamValue(params, "startip", "")));
        // Deletes only the row whose bounds equal both parsed values exactly.
        ros.databaseManager.executePrepared("delete from geoip where startip=? and endip=?", new Object[]{start, end});
    }
}
