/*
 * Parses one whitelist text into an inclusive numeric address interval [start, end], plus an
 * optional exporter address. match tests a flow address and its device against them. Addresses go
 * through CROSUtils.inet_atob, and any part that doesn't parse makes the constructor throw.
 */
package ros;

import java.math.BigInteger;

/**
 * One whitelist entry: an address, a CIDR block ("10.0.0.0/8") or a range ("10.0.0.1-10.0.0.9"), for one
 * exporting device or (device empty) for all. A blacklist hit on a matching address raises no event.
 */
public class CWhitelistEntry {
    public String entry;
    public String device;
    BigInteger start;
    BigInteger end;
    BigInteger deviceIP;

    public CWhitelistEntry(String entry, String device) {
        this.entry = entry.trim();
        this.device = device == null ? "" : device.trim();
        deviceIP = this.device.isEmpty() ? null : CROSUtils.inet_atob(this.device);
        if (this.entry.contains("/")) {
            String[] p = this.entry.split("/");
            start = CROSUtils.inet_atob(p[0]);
            int bits = (p[0].contains(":") ? 128 : 32) - Integer.parseInt(p[1].trim());
            start = start.shiftRight(bits).shiftLeft(bits);
            end = start.add(BigInteger.ONE.shiftLeft(bits)).subtract(BigInteger.ONE);
        } else if (this.entry.contains("-")) {
            start = CROSUtils.inet_atob(this.entry.split("-")[0]);
            end = CROSUtils.inet_atob(this.entry.split("-")[1]);
        } else {
            start = end = CROSUtils.inet_atob(this.entry);
        }
        // A bad device makes the entry fail too, as well as a bad address.
        if (start == null || end == null || (!this.device.isEmpty() && deviceIP == null)) {
            throw new IllegalArgumentException("Not an address, block or range: " + entry + " " + device);
        }
    }

    public String getKey() {
        return device + " " + entry;
    }

    public boolean match(CDevice d, BigInteger ip) {
        // A null ip never matches. An entry with no device matches on any device, even when d is
        // null.
        return ip != null && (deviceIP == null || (d != null && deviceIP.equals(d.ip)))
                && ip.compareTo(start) >= 0 && ip.compareTo(end) <= 0;
    }
}
