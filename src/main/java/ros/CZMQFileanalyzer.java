/*
 * Reads compressed record files from one directory, either ZEROMQExpireMessageLocation or
 * resourceLocation/prepos when that setting is empty, inflates each file and walks its
 * length-prefixed GFRecord entries. getFile turns every record of the files that match one file
 * time into a JSON object in an array. getJSON instead routes a "deviceinterfacesummary" request
 * through getDeviceInterfaceSummary, addFile and decodeInterfaceSummary, which add up the byte
 * counters for one device and interface per file and stream the results into a JSON array. The
 * static seenprint flag is shared by the summary methods so that a comma goes before every entry
 * except the first.
 */
package ros;

import GigaFlow.Data.GFRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONObject;

public class CZMQFileanalyzer {

    /**
     * The file time is placed into a regular expression, so with filetime "123" a name such as
     * "zeromq_123_a.compressed" matches. Records from all matching files are appended to one array
     * in listing order.
     */
    public static JSONArray getFile(CZeromqEndpoint z, String filetime) {
        JSONArray jsa = new JSONArray();
        File downloadDirectory = new File((z.ros.ZEROMQExpireMessageLocation.isEmpty() ? z.ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator : z.ros.ZEROMQExpireMessageLocation + File.separator));
        File files[] = downloadDirectory.listFiles((File dir, String name) -> name.matches("zeromq_" + filetime + "_.*compressed"));
        System.out.println("searching zeromq_" + filetime + "_.*compressed");
        // listFiles gives null when the directory is missing or unreadable, and this check turns
        // that case into an empty result.
        for (int i = 0; files != null && i < files.length; i++) {
            System.out.println(files[i].getName());
            read(jsa, z, files[i].getName());
        }
        return jsa;
    }

    /**
     * Reads the whole file into an array sized by file.length() with a single read call. Any
     * exception is printed and the file is skipped, but records already added to jsa stay there.
     */
    private static void read(JSONArray jsa, CZeromqEndpoint z, String filename) {
        System.out.println("Reading " + filename);
        File file = new File((z.ros.ZEROMQExpireMessageLocation.isEmpty() ? z.ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + filename : z.ros.ZEROMQExpireMessageLocation + File.separator + filename));
        try {
            FileInputStream fl = new FileInputStream(file);
            byte[] arr = new byte[(int) file.length()];
            fl.read(arr);
            fl.close();
            decode(jsa, arr);
        } catch (Exception ex) {
            System.out.println(ex.fillInStackTrace());
        }
    }

    public static final long getLong(byte[] buffer, int pos) {
        // Joins two unsigned 32-bit halves, big-endian. The mask in getUInt keeps the low half's
        // sign bit from filling the upper 32 bits.
        return getUInt(buffer, pos) << 32 | getUInt(buffer, pos + 4);
    }

    public static final int getInt(byte[] buffer, int pos) {
        // Big-endian signed int. The first byte is left unmasked because it carries the sign, so
        // the bytes 00 00 01 02 give 258.
        return buffer[pos] << 24 | (buffer[pos + 1] & 255) << 16 | (buffer[pos + 2] & 255) << 8 | buffer[pos + 3] & 255;
    }

    public static final long getUInt(byte[] buffer, int pos) {
        return toInt(buffer, pos) & 4294967295L;
    }

    public static final int toInt(byte[] buffer, int pos) {
        return buffer[pos] << 24 | (buffer[pos + 1] & 255) << 16 | (buffer[pos + 2] & 255) << 8 | buffer[pos + 3] & 255;
    }

    static short getShort(byte[] b, int pos) {
        int highByte = b[pos] & 255;
        // Yields the signed 16-bit value. getShortInt reads the same two bytes as an unsigned
        // value from 0 to 65535.
        return (short) (highByte << 8 | b[pos + 1] & 255);
    }

    static int getShortInt(byte[] b, int pos) {
        int highByte = b[pos] & 255;
        return highByte << 8 | b[pos + 1] & 255;
    }

    // Layout after inflating: 8-byte timestamp, 4-byte record count, then records each prefixed by a 2-byte length
    public static void decode(JSONArray jsa, byte compressed[]) {
        // Inflates into a fixed 50,000,000-byte buffer with one inflate call. Each record is a
        // 2-byte length followed by that many bytes, and the offset moves by 2 plus the length.
        // For example, if the first length at offset 12 is 40, that record occupies bytes 14 to 53
        // and the next length is read at 54.
        Inflater inflater = new Inflater();
        inflater.setInput(compressed, 0, compressed.length);
        byte[] uncompressed = new byte[50000000];
        short recordLen = 0;
        long records = 0;
        int i = 0;
        int offset = 0;
        try {
            inflater.inflate(uncompressed);
            offset = 0;
            // The 8-byte timestamp is not read here, but the offset must still skip it.
            offset += 8;
            records = getInt(uncompressed, offset);
            offset += 4;
            for (i = 0; i < records; i++) {
                recordLen = getShort(uncompressed, offset);
                byte[] t = new byte[recordLen];
                System.arraycopy(uncompressed, offset + 2, t, 0, recordLen);
                showRecord(jsa, t);
                offset = offset + 2 + recordLen;
            }
        } catch (Exception ex) {
            // An exception here stops the loop, but records already added stay in jsa. end() runs
            // afterwards in either case to release the inflater's native memory.
            System.out.println(ex.fillInStackTrace());
        }
        inflater.end();
    }

    /**
     * Takes len bytes from the buffer's current position and reads them as a two's-complement
     * BigInteger, so an address whose top bit is set comes out negative.
     */
    public static BigInteger getElement(ByteBuffer b, int len) {
        byte[] bu = new byte[len];
        b.get(bu, 0, len);
        return new BigInteger(bu);
    }

    static void showRecord(JSONArray jsa, byte[] rec) {
        // Each slice is read as a GFRecord root. Its three addresses are turned into BigIntegers
        // and then into text by CROSUtils.inet_btoa.
        GFRecord r = GFRecord.getRootAsGFRecord(ByteBuffer.wrap(rec));
        BigInteger device = getElement(r.devIpAsByteBuffer(), r.devIpLength());
        BigInteger client = getElement(r.clientAddrAsByteBuffer(), r.clientAddrLength());
        BigInteger server = getElement(r.serverAddrAsByteBuffer(), r.serverAddrLength());

        try {
            jsa.put(new JSONObject()
                    .put("trueStartTime", r.trueStartTime())
                    .put("trueStartTime", r.trueStartTime())
                    .put("startTime", r.startTime())
                    .put("endTime", r.endTime())
                    .put("device", CROSUtils.inet_btoa(device))
                    .put("client", CROSUtils.inet_btoa(client))
                    .put("server", CROSUtils.inet_btoa(server))
                    .put("inif", r.inif())
                    .put("outif", r.outif())
                    .put("bytes1to2", r.bytes1to2())
                    .put("bytes2to1", r.bytes2to1())
                    .put("packets1to2", r.packets1to2())
                    .put("packets2to1", r.packets2to1())
                    .put("duration1to2", r.duration1to2())
                    .put("duration2to1", r.duration2to1())
                    .put("flows1to2", r.flows1to2())
                    .put("flows2to1", r.flows2to1())
                    .put("port", r.port())
            );

            System.out.println("JSA " + jsa.length());

        } catch (Exception e) {
            System.out.println(e.fillInStackTrace());
        }

    }

    public static void getJSON(CZeromqEndpoint z, PrintWriter p, JSONObject request, CUser thisUser) {

        // The envelope is always written, so a missing or unknown datatype gives {"data":[]}.
        p.print("{\"data\":[");
        if (request.has("datatype")) {
            switch (request.getString("datatype")) {
                case "deviceinterfacesummary":
                    getDeviceInterfaceSummary(z, p, request);
                    break;
                default:
                    break;
            }
        }

        p.print("]}");
    }// end of get json

    private static void getDeviceInterfaceSummary(CZeromqEndpoint z, PrintWriter p, JSONObject request) {
        // Reset here so that the first entry this request prints has no leading comma.
        seenprint = false;
        if (request.has("starttime") && request.has("device") && request.has("ifindex")) {
            long requesttime = request.getLong("starttime");
            String device = request.getString("device");
            int ifindex = request.getInt("ifindex");
            File downloadDirectory = new File((z.ros.ZEROMQExpireMessageLocation.isEmpty() ? z.ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator : z.ros.ZEROMQExpireMessageLocation + File.separator));
            File files[] = downloadDirectory.listFiles((File dir, String name) -> name.matches("zeromq_.*compressed"));
            for (int i = 0; files != null && i < files.length; i++) {
                // The file time is the second underscore-separated field of the name and must
                // parse as a long.
                String v[] = files[i].getName().split("_");
                long thisfiletime = Long.parseLong(v[1]);
                // Keeps files strictly within one hour (3,600,000 ms) of starttime. With a
                // starttime of 10,000,000, file times from 6,400,001 to 13,599,999 pass.
                if (thisfiletime > (requesttime - (1000 * 60 * 60)) && thisfiletime < (requesttime + (1000 * 60 * 60))) {
                    addFile(z, files[i].getName(), device, ifindex, p);
                }
            }
        } else {
            System.out.println("Missing params " + request.toString());
        }
    }

    /**
     * Reads the whole file in one call like read(). A failure is printed and skips only this file,
     * so the output array stays well formed.
     */
    private static void addFile(CZeromqEndpoint z, String name, String device, int ifindex, PrintWriter p) {
        File file = new File((z.ros.ZEROMQExpireMessageLocation.isEmpty() ? z.ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + name : z.ros.ZEROMQExpireMessageLocation + File.separator + name));
        try {
            FileInputStream fl = new FileInputStream(file);
            byte[] arr = new byte[(int) file.length()];
            fl.read(arr);
            fl.close();
            decodeInterfaceSummary(arr, z, name, device, ifindex, p);
        } catch (Exception ex) {
            System.out.println(ex.fillInStackTrace());
        }
    }
    /**
     * Records whether a summary entry has already been printed in the current response.
     */
    static boolean seenprint = false;
    public static void decodeInterfaceSummary(byte compressed[], CZeromqEndpoint z, String name, String devicen, int ifindex, PrintWriter p) {
        Inflater inflater = new Inflater();
        inflater.setInput(compressed, 0, compressed.length);
        byte[] uncompressed = new byte[50000000];
        short recordLen = 0;
        long records = 0;
        int i = 0;
        int offset = 0;
        try {
            inflater.inflate(uncompressed);
            offset = 0;
            // The first 8 bytes hold the file timestamp, which is reported as starttime.
            long timestamp = getLong(uncompressed, 0);
            offset += 8;
            records = getInt(uncompressed, offset);
            offset += 4;
            // Parsed once per file and compared with BigInteger.equals, so it matches only when
            // inet_atob gives the same value that getElement builds from the record bytes.
            BigInteger adevice = CROSUtils.inet_atob(devicen);
            long inif = 0L, outif = 0L;
            for (i = 0; i < records; i++) {
                recordLen = getShort(uncompressed, offset);
                byte[] t = new byte[recordLen];
                System.arraycopy(uncompressed, offset + 2, t, 0, recordLen);
                GFRecord r = GFRecord.getRootAsGFRecord(ByteBuffer.wrap(t));
                BigInteger device = getElement(r.devIpAsByteBuffer(), r.devIpLength());
                if (device.equals(adevice)) {
                    // When the record's input interface is the requested one, bytes1to2 counts as
                    // inbound and bytes2to1 as outbound. Matching on outif reverses them, and a
                    // record that matches both adds to both totals. For example, inif matching
                    // with bytes1to2 = 100 and bytes2to1 = 30 adds 100 in and 30 out.
                    if (ifindex == r.inif()) {
                        inif += r.bytes1to2();
                        outif += r.bytes2to1();
                    }

                    if (ifindex == r.outif()) {
                        outif += r.bytes1to2();
                        inif += r.bytes2to1();
                    }
                }
                offset = offset + 2 + recordLen;
            }
            // Files with no matching traffic print nothing, so they add no empty entries and no
            // commas.
            if ((inif > 0) || (outif > 0)) {
                if(seenprint)
                    p.print(",");
                // The entry is assembled by hand. The file name goes in without escaping, and the
                // timestamp is passed through CROSUtils.getModTime with 1000.
                p.println("{\"filename\":\""+name+"\",\"inifbytes\":"+inif+",\"outifbytes\":"+outif+",\"starttime\":" + CROSUtils.getModTime(timestamp,1000l) + "}");
                seenprint=true;                
            }
        } catch (Exception ex) {
            System.out.println(ex.fillInStackTrace());
        }
        inflater.end();

    }

}
