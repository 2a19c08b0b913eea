/*
 * Abstract base for the settings controllers that answer posted web actions; each controller keeps
 * a name and the shared ROS instance, and a subclass handles one request in processActions and
 * writes its reply to out.
 */
package ros.controllers;

import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import ros.CUser;
import ros.ROS;

/**
 * A settings controller: it answers the actions posted to the web servlet.
 */
public abstract class CControllerBase {
    public String name;
    protected ROS ros;

    public CControllerBase(String name, ROS ros) {
        this.name = name;
        this.ros = ros;
    }

    public abstract void processActions(PrintWriter out, Hashtable tParams, HttpServletRequest request,
                                        HttpServletResponse response, PageContext pageContext, int UIUpdateID, CUser theUser);
}
