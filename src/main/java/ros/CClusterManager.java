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

public class CClusterManager {
    public CScreenMessage saveShareSecret(CUser arg0, Hashtable arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public CScreenMessage addNewClusterServer(CUser arg0, Hashtable arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public CScreenMessage removeClusterServer(CUser arg0, Hashtable arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
}
