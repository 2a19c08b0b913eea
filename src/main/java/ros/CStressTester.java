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

public class CStressTester {
    public CStressTestRunner runner;
    public boolean keepRunning;
    public static byte[][] V9_1B;
    public static byte[] templateV9_1B;
    public JSONArray results;
    public String jsonrunnererror = "";
    public void stop() {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void start(int arg0, int arg1, int arg2, int arg3, long arg4, String arg5, String arg6, int arg7, boolean arg8) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void startFromJSON(String arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
}
