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

public class CZMQStorageBuffer {
    public CZMQStorageBuffer(long arg0, long arg1, long arg2, long arg3) {
    }
    public long created;
    public long compressionRatio;
    public long entries;
    public long size;
}
