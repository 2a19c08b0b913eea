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

public class CServerBase {
    public String type = "";
    public int getModder() {
        throw new UnsupportedOperationException("9. REST reads");
    }
    public CNetflow[] getProcessorssv1() {
        throw new UnsupportedOperationException("9. REST reads");
    }
    public CNetflow[] getProcessorssv2() {
        throw new UnsupportedOperationException("9. REST reads");
    }
    public CNetflow[] getProcessorssv5() {
        throw new UnsupportedOperationException("9. REST reads");
    }
    public CNetflow[] getProcessorssv7() {
        throw new UnsupportedOperationException("9. REST reads");
    }
    public CNetflow[] getProcessorssv9() {
        throw new UnsupportedOperationException("9. REST reads");
    }
    public CNetflow[] getProcessorsvIPFIX() {
        throw new UnsupportedOperationException("9. REST reads");
    }
    public CNetflow[] getProcessorssflowV5() {
        throw new UnsupportedOperationException("9. REST reads");
    }
}
