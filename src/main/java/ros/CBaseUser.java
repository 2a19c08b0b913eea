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

public class CBaseUser {
    public long minForensicsWindow = 60000;

    public long getMinForensicsWindow() {
        return minForensicsWindow;
    }
}
