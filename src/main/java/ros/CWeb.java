/*
 * Serves every GET and POST the same way, with a plain-text JSON reply. A request first needs a
 * user in the session; if there is none, a login from the posted name and password is tried,
 * except while the program is loading. A logged-in request runs its actions through the
 * controller, and the user's screen messages are then drained into the reply.
 */
package ros;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.controllers.CControllerDefault;

/**
 * The web settings servlet: logs a user in (userName, userPass) and keeps it in the session attribute
 * "myipfixuser", passes posted forms to CControllerDefault.processActions, then shows the screen messages that
 * the action left as a JSON line.
 */
public class CWeb extends HttpServlet {
    private static final Logger log = Logger.getLogger("CWeb");
    ROS ros;
    CControllerDefault controller;

    public CWeb(ROS ros) {
        this.ros = ros;
        this.controller = new CControllerDefault(ros);
    }

    public static void setPageContextSettings(PageContext pageContext) {
        if (pageContext.getSession() != null) {
            // Sessions expire after 3,600 seconds, one hour, without activity.
            pageContext.getSession().setMaxInactiveInterval(3600);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Makes a Hashtable copy of the parameters, the form that every CROSUtils parameter reader
        // takes.
        Hashtable params = CROSUtils.getmodifiablemap(request.getParameterMap());
        PageContext pageContext = JspFactory.getDefaultFactory().getPageContext(this, request, response, null, true, 8192, true);
        setPageContextSettings(pageContext);
        response.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = response.getWriter();
        CUser user = (CUser) pageContext.getAttribute("myipfixuser", PageContext.SESSION_SCOPE);
        if (user == null && !ros.loading && request.getParameter("userName") != null && request.getParameter("userPass") != null) {
            user = ros.getUser(request.getParameter("userName"), request.getParameter("userPass"));
            if (user != null) {
                pageContext.setAttribute("myipfixuser", user, PageContext.SESSION_SCOPE);
                // The login event stores the request parameters through getParamsRequest, which
                // leaves out password and otp keys.
                ros.databaseManager.addUserEvent(user, request.getRemoteAddr(), "Login", "Login", CROSUtils.getParamsRequest(params).toString());
            }
        }
        if (user == null) {
            out.println(new JSONObject().put("returnCode", "error").put("errors", "notLoggedIn"));
            return;
        }
        try {
            controller.processActions(out, params, request, response, pageContext, 0, user);
        } catch (Exception e) {
            log.warn("Action " + CROSUtils.getParamValue(params, "action", "") + " failed: " + e, e);
            user.addScreenMessage(new CScreenMessage("Error: " + e.getMessage(), 2));
        }
        JSONArray messages = new JSONArray();
        // Each message is removed as it is written, so it is shown only once.
        while (!user.screenMessages.isEmpty()) {
            CScreenMessage m = user.screenMessages.remove(0);
            messages.put(new JSONObject().put("text", m.text).put("level", m.level));
        }
        out.println(new JSONObject().put("messages", messages));
    }
}
