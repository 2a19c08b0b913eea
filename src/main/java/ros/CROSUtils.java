/*
 * Static helpers shared across the program, with no state beyond constant tables filled when the
 * class loads. Request parameters arrive in a Hashtable whose values are String or String[].
 * getParamValue reduces either form to one string, and the int, long and time readers parse that
 * string and fall back to a default. Addresses move between dotted text, the signed BigInteger of
 * their bytes and an int, and the byte decoders read big-endian unsigned fields from packet
 * buffers.
 */
package ros;

import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers: request parameters, dates, addresses and big-endian byte decoding.
 */
public class CROSUtils {

    private static final Logger log = Logger.getLogger("CROSUtils");

    public static final Map<String, Integer> protocolNumbers = new HashMap<>();
    /**
     * Window lengths in milliseconds: one minute, five minutes, fifteen minutes, one hour and one
     * day.
     */
    public static long[] windowPanes = {60000L, 300000L, 900000L, 3600000L, 86400000L};
    public static com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    public static long minute5MS = 300000L;

    static {
        // The loop gives these ten their index as protocol number, HOPOPT 0 through IGP 9; the
        // rest are put one by one.
        String[] names = {"HOPOPT", "ICMP", "IGMP", "GGP", "IPV4", "ST", "TCP", "CBT", "EGP", "IGP"};
        for (int i = 0; i < names.length; i++) {
            protocolNumbers.put(names[i], i);
        }
        protocolNumbers.put("UDP", 17);
        protocolNumbers.put("IPV6", 41);
        protocolNumbers.put("GRE", 47);
        protocolNumbers.put("ESP", 50);
        protocolNumbers.put("AH", 51);
        protocolNumbers.put("ICMPV6", 58);
        protocolNumbers.put("ICMP6", 58);
        protocolNumbers.put("EIGRP", 88);
        protocolNumbers.put("OSPF", 89);
        protocolNumbers.put("PIM", 103);
        protocolNumbers.put("VRRP", 112);
        protocolNumbers.put("SCTP", 132);
    }

    /**
     * Rounds down to a multiple of period: 1,234,567 with period 300,000 leaves 34,567 and gives
     * 1,200,000. A period of 0 throws ArithmeticException.
     */
    public static long getModTime(long time, long period) {
        return time - (time % period);
    }

    /**
     * A new formatter is made on each call, so no SimpleDateFormat is shared between threads;
     * output is in the JVM's default zone.
     */
    public static String getDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    public static String getDateLong(long time) {
        return new SimpleDateFormat("EEE yyyy-MM-dd HH:mm:ss.SSS zzz").format(new Date(time));
    }

    public static String getDateForSelector(long time) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(time));
    }

    /**
     * Parses "yyyy/MM/dd HH:mm[:ss]", "yyyy-MM-dd HH:mm[:ss]" or epoch milliseconds; utcOffset (minutes, as
     * browsers give it) moves a local text time to UTC. Anything else gives the default.
     */
    public static long getTimeValueAsLong(long utcOffset, String text, long def) {
        if (text == null || text.trim().isEmpty()) {
            return def;
        }
        text = text.trim();
        if (text.matches("\\d+")) {
            return Long.parseLong(text);
        }
        String t = text.replace('-', '/').replace('T', ' ');
        // The longest pattern goes first because parse accepts a leading match and ignores the
        // rest, so a shorter pattern tried first would take text with seconds and drop them.
        for (String f : new String[]{"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd"}) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(f);
                sdf.setLenient(false);
                // With an offset the fields are read as UTC and then shifted: a zone two hours
                // east of UTC gives -120, so text 10:00 becomes 10:00 UTC minus 7,200,000 ms,
                // which is 08:00 UTC. Offset 0 reads the text in the JVM's default zone.
                if (utcOffset != 0) {
                    sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                    return sdf.parse(t).getTime() + utcOffset * 60000L;
                }
                return sdf.parse(t).getTime();
            } catch (Exception e) {
                log.debug("getTimeValueAsLong " + f + " " + text);
            }
        }
        return def;
    }

    public static long getParamValueLongTime(Hashtable params, String key, long def) {
        return getTimeValueAsLong(0, getParamValue(params, key, ""), def);
    }

    /**
     * 90,061,000 ms is 90,061 s: that is 1 day, then 3,661 s gives 1h, 61 s gives 1m, and 1s is
     * left, so the result is 1d 1h 1m 1s.
     */
    public static String getTimeDiff(long ms) {
        long s = ms / 1000;
        return (s / 86400) + "d " + ((s % 86400) / 3600) + "h " + ((s % 3600) / 60) + "m " + (s % 60) + "s";
    }

    public static JSONArray getParamsRequest(Hashtable params) {
        JSONArray ret = new JSONArray();
        for (Object k : params.keySet()) {
            String key = k.toString();
            // Keys containing pass in any case, and the key otp, are left out; each kept parameter
            // becomes its own one-key object.
            if (key.toLowerCase().contains("pass") || key.equals("otp")) {
                continue;
            }
            JSONObject o = new JSONObject();
            Object v = params.get(k);
            o.put(key, v instanceof String[] ? new JSONArray((String[]) v) : v);
            ret.put(o);
        }
        return ret;
    }

    /**
     * A parameter's first value: parameters come as String (web forms) or String[] (servlet parameter maps).
     */
    public static String getParamValue(Hashtable params, String key, String def) {
        Object v = params.get(key);
        if (v instanceof String[]) {
            v = ((String[]) v).length > 0 ? ((String[]) v)[0] : null;
        }
        return v == null ? def : v.toString();
    }

    public static int getParamValueInt(Hashtable params, String key, int def) {
        try {
            // A missing key yields def's own text, which parses back to def; spaces are trimmed,
            // and unparsable text also gives def.
            return Integer.parseInt(getParamValue(params, key, "" + def).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long getParamValueLong(Hashtable params, String key, long def) {
        try {
            return Long.parseLong(getParamValue(params, key, "" + def).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String[] getParams(Hashtable params, String key) {
        Object v = params.get(key);
        if (v == null) {
            return new String[0];
        }
        return v instanceof String[] ? (String[]) v : new String[]{v.toString()};
    }

    public static boolean hashtableHasKeys(Hashtable params, String[] keys) {
        for (String k : keys) {
            if (!params.containsKey(k)) {
                return false;
            }
        }
        return true;
    }

    public static String arrayToString(String[] values) {
        return String.join(",", values);
    }

    public static boolean isMACAddress(String text) {
        // Three forms are accepted: six hex pairs joined by colons or dashes (which may be mixed),
        // three dot-separated groups of four hex digits, or twelve bare hex digits.
        return text != null && text.trim().matches("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}|([0-9A-Fa-f]{4}\\.){2}[0-9A-Fa-f]{4}|[0-9A-Fa-f]{12}");
    }

    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    public static boolean isIP(String text) {
        if (text == null) {
            return false;
        }
        text = text.trim();
        if (IPV4.matcher(text).matches()) {
            return true;
        }
        return text.contains(":") && text.matches("[0-9A-Fa-f:.]+") && inet_atob(text) != null;
    }

    /**
     * Address text to the value the decoders give its bytes (new BigInteger(bytes), so IPv4 from 128.0.0.0 up is
     * negative, as a device's int address is). Null when the text is no address.
     */
    public static BigInteger inet_atob(String text) {
        try {
            text = text.trim();
            // Only address-shaped text reaches getByName, so a host name is rejected here instead
            // of being looked up.
            if (!IPV4.matcher(text).matches() && !(text.contains(":") && text.matches("[0-9A-Fa-f:.]+"))) {
                return null;
            }
            return new BigInteger(InetAddress.getByName(text).getAddress());
        } catch (Exception e) {
            return null;
        }
    }

    public static String inet_btoa(BigInteger value) {
        if (value == null) {
            return "";
        }
        try {
            byte[] b = value.toByteArray();
            int len = value.bitLength() <= 32 ? 4 : 16;
            byte[] a = new byte[len];
            int n = Math.min(b.length, len);
            System.arraycopy(b, b.length - n, a, len - n, n);
            return InetAddress.getByAddress(a).getHostAddress();
        } catch (Exception e) {
            return value.toString();
        }
    }

    public static int inet_atoi(String text) {
        return inet_atob(text).intValue();
    }

    public static String inet_itoa(int ip) {
        return ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
    }

    /**
     * Copies a map, such as the servlet's unmodifiable parameter map, into a Hashtable that
     * callers may change; null keys or values are skipped because Hashtable rejects them.
     */
    public static Hashtable getmodifiablemap(Map map) {
        Hashtable ret = new Hashtable();
        for (Object k : map.keySet()) {
            if (k != null && map.get(k) != null) {
                ret.put(k, map.get(k));
            }
        }
        return ret;
    }

    /**
     * Request parameters that the JSON request doesn't already hold are added to it.
     */
    public static void populateJSONRequest(JSONObject request, Hashtable params) {
        for (Enumeration e = params.keys(); e.hasMoreElements(); ) {
            String key = e.nextElement().toString();
            if (!request.has(key) && !key.equals("jsonRequest") && !key.toLowerCase().contains("pass") && !key.equals("otp")) {
                request.put(key, getParamValue(params, key, ""));
            }
        }
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static long memoryUsed(Runtime rt) {
        return rt.totalMemory() - rt.freeMemory();
    }

    public static String getOsName() {
        return System.getProperty("os.name");
    }

    public static long toUInt(byte[] b, int off) {
        // The first byte is widened to long before the shift so that values from 0x80000000 up
        // stay positive: FF FF FF FF gives 4,294,967,295.
        return ((long) (b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    public static int toUShort(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    public static int unsignedByteToInt(byte b) {
        return b & 0xff;
    }

    public static long toLong(byte[] b, int off, int len) {
        long v = 0;
        for (int i = 0; i < len; i++) {
            // Big-endian: each byte shifts the value 8 bits left. With len 8 the top byte reaches
            // the sign bit, and a len above 8 keeps only the last 8 bytes.
            v = (v << 8) | (b[off + i] & 0xff);
        }
        return v;
    }

    public static long toLong(byte[] b, int off) {
        return toLong(b, off, 8);
    }

    public static int toInt(byte[] b, int off) {
        return (int) toLong(b, off, 4);
    }

    /**
     * "100M", "1G", "10k", "1.5G" or a plain number of bits per second.
     */
    public static long TextToSpeed(String text) {
        if (text == null || text.trim().isEmpty()) {
            return 0;
        }
        text = text.trim().toUpperCase();
        long mult = 1;
        char c = text.charAt(text.length() - 1);
        if (c == 'K' || c == 'M' || c == 'G' || c == 'T') {
            // The multipliers are decimal and a fraction is allowed: 1.5G is 1.5 times
            // 1,000,000,000, giving 1,500,000,000. A suffix alone or unparsable text gives 0.
            mult = c == 'K' ? 1000L : c == 'M' ? 1000000L : c == 'G' ? 1000000000L : 1000000000000L;
            text = text.substring(0, text.length() - 1).trim();
        }
        try {
            return (long) (Double.parseDouble(text) * mult);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean getTruth(String text) {
        if (text == null) {
            return false;
        }
        text = text.trim().toLowerCase();
        return text.equals("true") || text.equals("on") || text.equals("yes") || text.equals("1");
    }
}
