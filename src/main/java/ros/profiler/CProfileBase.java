/*
 * Holds one profiling test and checks flows against it. The constructor parses the comma-separated
 * value once into inclusive BigInteger ranges, except for the OR/AND types, whose value lists
 * object ids. matches reads the flow field that the type selects and looks for a range containing
 * it, or for OR/AND asks the referenced objects in the shared map and combines their answers.
 * Address values are made unsigned on both sides so that ranges compare correctly.
 */
package ros.profiler;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ros.CROSUtils;
import ros.servers.CFlowRecord;

/**
 * A profiling object: one test on a flow. Its type is the controller key it was made from: profileObjectAppID,
 * profileObjectAddSrc/Dst, profileObjectMACSrc/Dst (a comma list of values, ranges "a-b" or, for addresses,
 * "net/len"), or profileObjectSubObjectOR/AND (ids of other objects, any or all of which must match).
 */
public class CProfileBase {
    public int id;
    public String name;
    public String descr;
    public String type;
    public String value;
    /**
     * Inclusive pairs {low, high}; empty for OR/AND types and when no item parses.
     */
    private final List<BigInteger[]> ranges = new ArrayList<>();
    /**
     * Accepts three MAC notations: six hex pairs joined by ":" or "-", three dotted groups of four
     * hex digits, or twelve bare hex digits.
     */
    private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}|([0-9A-Fa-f]{4}\\.){2}[0-9A-Fa-f]{4}|[0-9A-Fa-f]{12}");

    public CProfileBase(int id, String name, String descr, String type, String value) {
        this.id = id;
        this.name = name;
        this.descr = descr;
        this.type = type;
        this.value = value;
        for (String item : value.split(",")) {
            item = item.trim();
            // OR/AND values are object ids, read in matches instead.
            if (item.isEmpty() || type.endsWith("OR") || type.endsWith("AND")) {
                continue;
            }
            BigInteger low, high;
            if (type.startsWith("profileObjectMAC")) {
                Matcher m = MAC.matcher(item);
                // For "aa:bb:cc:dd:ee:01-aa:bb:cc:dd:ee:0f" the first find gives low and the
                // second gives high; a single MAC gives high equal to low, and an item with no MAC
                // is skipped.
                low = m.find() ? new BigInteger(m.group().replaceAll("[:.-]", ""), 16) : null;
                high = m.find() ? new BigInteger(m.group().replaceAll("[:.-]", ""), 16) : low;
            } else if (type.startsWith("profileObjectAdd") && item.contains("/")) {
                low = unsigned(CROSUtils.inet_atob(item.split("/")[0]));
                int bits = (item.contains(":") ? 128 : 32) - Integer.parseInt(item.split("/")[1].trim());
                low = low == null ? null : low.shiftRight(bits).shiftLeft(bits);
                high = low == null ? null : low.add(BigInteger.ONE.shiftLeft(bits)).subtract(BigInteger.ONE);
            } else {
                // A plain value gives a single-point range; "a-b" gives the range from a to b.
                String[] r = item.split("-");
                low = parse(r[0]);
                high = r.length > 1 ? parse(r[1]) : low;
            }
            // Items that fail to parse are left out silently.
            if (low != null && high != null) {
                ranges.add(new BigInteger[]{low, high});
            }
        }
    }

    private BigInteger parse(String text) {
        text = text.trim();
        // Application ids must be decimal digits; all other types are decoded as addresses.
        return type.equals("profileObjectAppID") ? (text.matches("\\d+") ? new BigInteger(text) : null) : unsigned(CROSUtils.inet_atob(text));
    }

    /**
     * The decoders read addresses as signed values (new BigInteger(bytes)); ranges compare them unsigned.
     */
    private static BigInteger unsigned(BigInteger a) {
        // A negative value shorter than 32 bits is taken as IPv4 and gets 2^32 added, for example
        // -1 becomes 4294967295; otherwise 2^128 is added.
        return a == null || a.signum() >= 0 ? a : a.add(BigInteger.ONE.shiftLeft(a.bitLength() < 32 ? 32 : 128));
    }

    /**
     * Does the flow pass this object's test; sub-objects are looked up in objects (an unknown id never matches).
     */
    public boolean matches(CFlowRecord flow, Map<Integer, CProfileBase> objects) {
        // Stops at the first sub-result that differs from the mode: OR returns true at the first
        // match, AND returns false at the first miss; otherwise the result is the mode itself, so
        // an OR with no matching ids is false.
        if (type.endsWith("OR") || type.endsWith("AND")) {
            boolean and = type.endsWith("AND");
            for (String s : value.split(",")) {
                CProfileBase sub = s.trim().matches("\\d+") ? objects.get(Integer.parseInt(s.trim())) : null;
                boolean m = sub != null && sub.matches(flow, objects);
                if (m != and) {
                    return m;
                }
            }
            return and;
        }
        // A type not listed here yields null, so the object never matches.
        BigInteger v = switch (type) {
            case "profileObjectAppID" -> BigInteger.valueOf(flow.appid);
            case "profileObjectAddSrc" -> unsigned(flow.srcadd);
            case "profileObjectAddDst" -> unsigned(flow.dstadd);
            case "profileObjectMACSrc" -> BigInteger.valueOf(flow.macsrc);
            case "profileObjectMACDst" -> BigInteger.valueOf(flow.macdst);
            default -> null;
        };
        if (v != null) {
            for (BigInteger[] r : ranges) {
                if (v.compareTo(r[0]) >= 0 && v.compareTo(r[1]) <= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "CProfileBase " + id + " " + name + " " + type + "=" + value;
    }
}
