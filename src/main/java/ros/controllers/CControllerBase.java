package ros.controllers;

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
import ros.servers.*;
import javax.servlet.jsp.PageContext;

public abstract class CControllerBase {
    public CControllerBase(String arg0, ROS arg1) {
    }
    public ROS ros;
    public abstract void processActions(PrintWriter arg0, Hashtable arg1, HttpServletRequest arg2, HttpServletResponse arg3, PageContext arg4, int arg5, CUser arg6);
}
