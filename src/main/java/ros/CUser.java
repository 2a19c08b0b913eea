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

public class CUser extends CBaseUser {
    public int customerid;
    public int type;
    public JSONObject settings;
    public String email = "";
    public boolean hasRole(String arg0) {
        throw new UnsupportedOperationException("1. Start");
    }
    public String getEmail() {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public int getCustomerID() {
        throw new UnsupportedOperationException("1. Start");
    }
    public boolean canEditSavedReports() {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public String getName() {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public String getCustomerSetting(String arg0, String arg1) {
        throw new UnsupportedOperationException("9. REST reads");
    }
    public CScreenMessage updatePassword(PrintWriter arg0, String arg1, String arg2) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void updateTheme(PrintWriter arg0, String arg1) {
        throw new UnsupportedOperationException("3. Web settings");
    }
    public void addScreenMessage(CScreenMessage arg0) {
        throw new UnsupportedOperationException("3. Web settings");
    }
}
