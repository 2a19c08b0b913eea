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

public class CNetflowNSEL {
    public CNetflowNSEL(int arg0, ROS arg1) {
    }
    public void decodeFlowSetStarts(int arg0, long arg1, long arg2, int arg3, byte[] arg4, int arg5, CNetFlowTemplate arg6, long arg7, CDevice arg8, long arg9) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public void decodeFlowSet(int arg0, long arg1, long arg2, int arg3, byte[] arg4, int arg5, CNetFlowTemplate arg6, long arg7, CDevice arg8, long arg9, long arg10, long arg11) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
}
