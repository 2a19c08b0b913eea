package ros.servers;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ros.CDevice;
import ros.CROSUtils;

/**
 * A NetFlow v9 / IPFIX / NSEL template. Named descriptors are {offset in record (-1 = absent), length (65535 =
 * variable), field type}; flowfields holds {position, length, type, enterprise} per field in template order.
 */
public class CNetFlowTemplate {
    public int[] srcaddnat;
    public int[] dstaddnat;
    public int[] srcportnat;
    public int[] dstportnat;
    public boolean stationMac;
    public boolean doObservationTime;
    public int count;
    public boolean nvzFlow;
    public boolean isEvent;
    public long updateTime;
    public int length;
    public boolean ipv6;
    public boolean doDecode;
    public boolean reverseFill;
    public int[] srcadd;
    public int[] dstadd;
    public int[] srcport;
    public int[] dstport;
    public int[] bytes;
    public Collection<int[]> flowfields = new ArrayList<>();
    public int[] firstseen;
    public int[] lastseen;
    public int[] userid;
    public int[] pkts;
    public int[] inif;
    public int[] outif;
    public int[] srcas;
    public int[] dstas;
    public int[] nexthop;
    public int[] proto;
    public int[] tos;
    public int[] flags;
    public int templateid;
    public Collection<int[]> ipfixfields = new ArrayList<>();
    public boolean isOptions;
    public int[] scope;
    public int[] nbarappname;
    public int[] nbarappid;

    CDevice device;
    int srcPortOfExporter;
    long sourceid;

    public CNetFlowTemplate(CDevice device, int srcport, long sourceid, int templateid, int fieldCount) {
        this.device = device;
        this.srcPortOfExporter = srcport;
        this.sourceid = sourceid;
        this.templateid = templateid;
        this.updateTime = System.currentTimeMillis();
        length(fieldCount);
    }

    /**
     * Starts over for a template of that many fields: every descriptor absent, no fields, length 0.
     */
    public void length(int fieldCount) {
        flowfields = new ArrayList<>(Math.max(fieldCount, 0));
        length = 0;
        srcaddnat = absent();
        dstaddnat = absent();
        srcportnat = absent();
        dstportnat = absent();
        srcadd = absent();
        dstadd = absent();
        srcport = absent();
        dstport = absent();
        bytes = absent();
        firstseen = absent();
        lastseen = absent();
        userid = absent();
        pkts = absent();
        inif = absent();
        outif = absent();
        srcas = absent();
        dstas = absent();
        nexthop = absent();
        proto = absent();
        tos = absent();
        flags = absent();
        scope = absent();
        nbarappname = absent();
        nbarappid = absent();
    }

    private static int[] absent() {
        return new int[]{-1, 0, 0};
    }

    /**
     * Registers one field (fieldType -2 is an options scope field) at offsetInRecord; the record length grows by
     * its length.
     */
    public void set(int templateId, int fieldType, int fieldPosition, int len, int offsetInRecord) {
        int[] d = new int[]{offsetInRecord, len, fieldType};
        flowfields.add(new int[]{fieldPosition, len, fieldType, 0});
        if (len != 65535) {
            length += len;
        }
        switch (fieldType) {
            case -2: scope = d; break;
            case 8: case 27: srcadd = d; break;
            case 12: case 28: dstadd = d; break;
            case 7: case 180: case 182: srcport = d; break;
            case 11: case 181: case 183: dstport = d; break;
            case 1: case 85: bytes = d; break;
            case 2: case 86: pkts = d; break;
            case 10: inif = d; break;
            case 14: outif = d; break;
            case 4: proto = d; break;
            case 5: tos = d; break;
            case 6: flags = d; break;
            case 16: srcas = d; break;
            case 17: dstas = d; break;
            case 15: case 18: case 63: nexthop = d; break;
            case 22: case 150: case 152: firstseen = d; break;
            case 21: case 151: case 153: lastseen = d; break;
            case 95: nbarappid = d; break;
            case 96: nbarappname = d; break;
            case 371: case 40000: case 56702: case 12333: userid = d; break;
            case 225: case 40001: srcaddnat = d; break;
            case 226: case 40002: dstaddnat = d; break;
            case 227: case 40003: srcportnat = d; break;
            case 228: case 40004: dstportnat = d; break;
            default: break;
        }
    }

    public boolean hasAllFields(int[] fieldTypes) {
        for (int t : fieldTypes) {
            if (flowfields == null || flowfields.stream().noneMatch(f -> f[2] == t)) {
                return false;
            }
        }
        return true;
    }

    private static final Map<Integer, String> names = new HashMap<>();

    static {
        Object[] n = {1, "IN_BYTES", 2, "IN_PKTS", 4, "PROTOCOL", 5, "SRC_TOS", 6, "TCP_FLAGS", 7, "L4_SRC_PORT", 8, "IPV4_SRC_ADDR",
                10, "INPUT_SNMP", 11, "L4_DST_PORT", 12, "IPV4_DST_ADDR", 13, "DST_MASK", 14, "OUTPUT_SNMP", 15, "IPV4_NEXT_HOP",
                21, "LAST_SWITCHED", 22, "FIRST_SWITCHED", 45, "IPV4_ADDR", 83, "IF_DESC", 95, "APPLICATION_ID", 195, "IP_DSCP",
                235, "EGRESS_VRFID", 37099, "SOURCE_SITE_ID", 37100, "DESTINATION_SITE_ID", 39000, "IPV4_PFR_BR_ADDR"};
        for (int i = 0; i < n.length; i += 2) {
            names.put((Integer) n[i], (String) n[i + 1]);
        }
    }

    /**
     * JSON key of a field type; types without a known name are "FIELD_<type>" (enterprise fields
     * "FIELD_<enterprise>_<type>").
     */
    public static String templateFieldIDToName(int fieldType, int enterprise) {
        if (enterprise != 0) {
            return "FIELD_" + enterprise + "_" + fieldType;
        }
        return names.getOrDefault(fieldType, "FIELD_" + fieldType);
    }

    /**
     * An address field as the signed number of its bytes (as CROSUtils.inet_atob gives it); ZERO when the template
     * has no such field.
     */
    public static BigInteger decodeValueBI(int[] d, byte[] buffer, int recordOffset) {
        if (d[0] == -1) {
            return BigInteger.ZERO;
        }
        return new BigInteger(Arrays.copyOfRange(buffer, recordOffset + d[0], recordOffset + d[0] + d[1]));
    }

    /**
     * Integer 0 when absent; user names as String; time fields as Long milliseconds (seconds fields 150/151
     * scaled); 8-byte values as Long; shorter values as Integer.
     */
    public static Object decodeValue(int[] d, byte[] buffer, int recordOffset) {
        if (d[0] == -1) {
            return 0;
        }
        int off = recordOffset + d[0];
        switch (d[2]) {
            case 371: case 40000: case 56702: case 12333: {
                int len = d[1];
                if (len == 65535) {
                    len = CROSUtils.unsignedByteToInt(buffer[off]);
                    off++;
                }
                return new String(buffer, off, len).replace("\u0000", "").trim();
            }
            case 150: case 151:
                return 1000L * CROSUtils.toLong(buffer, off, d[1]);
            case 21: case 22: case 152: case 153:
                return CROSUtils.toLong(buffer, off, d[1]);
            default:
                if (d[1] > 4) {
                    return CROSUtils.toLong(buffer, off, Math.min(d[1], 8));
                }
                return (int) CROSUtils.toLong(buffer, off, d[1]);
        }
    }

    public static long decodeValueToLong(int[] d, byte[] buffer, int recordOffset) {
        return ((Number) decodeValue(d, buffer, recordOffset)).longValue();
    }

    @Override
    public String toString() {
        return "template " + templateid + " source " + sourceid + " port " + srcPortOfExporter + " length " + length + " fields " + (flowfields == null ? 0 : flowfields.size());
    }
}
