package ros.servers;

import java.io.*;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.*;

public class CNetFlowTemplate {
    public CNetFlowTemplate(CDevice arg0, int arg1, long arg2, int arg3, int arg4) {
    }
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
    public void length(int arg0) {
        throw new UnsupportedOperationException("5. IPFIX over UDP");
    }
    public void set(int arg0, int arg1, int arg2, int arg3, int arg4) {
        throw new UnsupportedOperationException("5. IPFIX over UDP");
    }
    public boolean hasAllFields(int[] arg0) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public static String templateFieldIDToName(int arg0, int arg1) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public static BigInteger decodeValueBI(int[] arg0, byte[] arg1, int arg2) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public static Object decodeValue(int[] arg0, byte[] arg1, int arg2) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public static long decodeValueToLong(int[] arg0, byte[] arg1, int arg2) {
        throw new UnsupportedOperationException("5. IPFIX over UDP");
    }
}
