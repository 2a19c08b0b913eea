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

public class CDeviceManager {
    public void updateSettings(CUser arg0, String arg1, Hashtable arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void removeDevice(CDevice arg0) {
        throw new UnsupportedOperationException("12. Stress test");
    }
    public CDevice getDevice(int arg0, BigInteger arg1, int arg2, long arg3) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public void updateSysOIDToSNMPPoller(String arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
}
