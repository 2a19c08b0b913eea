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

public class CPermissionsManager {
    public void removePermissionFromRole(String arg0, String arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void AddPermissionToRole(String arg0, String arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void AddPermissionRole(String arg0, String[] arg1, CUser arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void RemoveRole(String arg0, CUser arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
}
