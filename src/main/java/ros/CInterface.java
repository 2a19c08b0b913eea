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

public class CInterface {
    public String ifDescr = "";
    public String ifName = "";
    public String ifAlias = "";
    public int ifindex;
    public int type;
    public long speedIn;
    public long speedOut;
    public boolean manualname;
    public boolean manualalias;
    public boolean manualdesc;
    public boolean manualspeed;
    public void setIfName(String arg0, boolean arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public String getIfName() {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void setIfAlias(String arg0, boolean arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public String getIfAlias() {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void setIfDescr(String arg0, boolean arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public String getIfDescr() {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void save(int arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public long getSpeedIn() {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public long getSpeedOut() {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public JSONObject toJSONShort() {
        throw new UnsupportedOperationException("10. ZeroMQ");
    }
    public void setIfSpeedIn(long arg0, boolean arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void setIfSpeedOut(long arg0, boolean arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
}
