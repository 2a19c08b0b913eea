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

public class MyPacketBuffer<T> {
    public MyPacketBuffer() {
    }
    public int size() {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public T get(int arg0) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public void removeRange(int arg0, int arg1) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public void clear() {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
    public void add(CReceivedPacketData arg0) {
        throw new UnsupportedOperationException("4. NetFlow v9 over UDP");
    }
}
