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

public class CReceivedPacketData {
    public CReceivedPacketData(int arg0, int arg1, byte[] arg2, long arg3) {
    }
    public int address;
    public int srcport;
    public byte[] buffer;
    public long currentSysTime;
}
