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

public class CGigastor {
    public String username = "";
    public String display = "";
    public String password = "";
    public void save(CDatabaseManager arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
}
