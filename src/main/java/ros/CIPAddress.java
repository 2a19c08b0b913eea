package ros;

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

import ros.servers.*;

public class CIPAddress {
    public long lastSeen;
    public long lastSeenL3MAC;
    public void hasBeenSeenOn(CFlowRecord arg0, String arg1, String arg2, int arg3, long arg4, CDatabaseManager arg5) {
        throw new UnsupportedOperationException("8. Syslog over UDP");
    }
}
