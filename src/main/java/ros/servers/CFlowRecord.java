/*
 * Holds one flow as plain public fields: addresses, ports, interfaces, byte and packet counts in
 * both directions, times, user and session data. getClone copies it shallowly, so a second record
 * can start from the same values.
 */
package ros.servers;

import java.math.BigInteger;

import org.json.JSONObject;

import ros.CDevice;

public class CFlowRecord implements Cloneable {
    public CFlowRecord() {
    }
    public JSONObject meta;
    public long now;
    public long macsrc;
    public long macdst;
    public long duration;
    public long starttime;
    public CDevice device;
    public BigInteger nexthop;
    public int srcas;
    public int dstas;
    public int spare;
    public long bytes;
    public BigInteger srcadd;
    public int inif;
    /**
     * The String fields start empty rather than null, so a record that never sets them still
     * carries a usable value.
     */
    public String user = "";
    public String domain = "";
    public int srcport;
    public BigInteger dstadd;
    public int dstport;
    public int proto;
    public int appid;
    public int outif;
    public int fwevent;
    public int fwextcode;
    public String url = "";
    public int posture;
    public long packets;
    public String sessionid = "";
    public long bytes_reverse;
    public long packets_reverse;
    public String reverseSessionID = "";
    public boolean forceAAUser;
    public int server;
    public int flags;
    public int tos;
    public long endtime;
    public boolean userset;
    public boolean egress;
    public int samplerate;
    public int flowid;
    /**
     * Field-by-field copy; meta is shared with the original.
     */
    public CFlowRecord getClone() {
        try {
            return (CFlowRecord) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable; wrapping it unchecked spares
            // callers a try block.
            throw new IllegalStateException(e);
        }
    }
}
