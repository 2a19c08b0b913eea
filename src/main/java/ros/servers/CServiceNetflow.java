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

public class CServiceNetflow extends CServerBase {
    public CServiceNetflow(ROS arg0, String arg1, String arg2, String arg3, int arg4) {
    }
    public CNetflow[] processorssv9;
    public void start() {
        throw new UnsupportedOperationException("12. Stress test");
    }
    public void stop(boolean arg0) {
        throw new UnsupportedOperationException("12. Stress test");
    }
    public void processPacket(int arg0, int arg1, byte[] arg2, long arg3) {
        throw new UnsupportedOperationException("12. Stress test");
    }
}
