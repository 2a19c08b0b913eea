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

public class CWhitelistEntry {
    public boolean match(CDevice arg0, BigInteger arg1) {
        throw new UnsupportedOperationException("8. Syslog over UDP");
    }
}
