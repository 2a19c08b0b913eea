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

public class CSavedTable {
    public String tablename = "";
    public MyVector myvector;
    public long lastUsed;
    public boolean toSave(long arg0) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
}
