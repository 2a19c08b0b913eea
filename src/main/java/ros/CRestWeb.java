/*
 * Serves REST API requests over GET and POST by authenticating the caller, parsing a JSON request
 * and passing it to ROS. processRequest tries four login sources in order: a user stored in the
 * session, a one-time password, a portalUser parameter, and finally a user name and password.
 * Successful OTP and password logins are written to the audit log through the database manager.
 * Callers who are not logged in get a notLoggedIn JSON error. Otherwise the JSON comes from the
 * jsonRequest parameter or, when that parameter is absent, from the request body. A request of
 * type tracefile goes to ROS's trace file output, and any other request goes to processJSONAPI
 * together with a time window built for the user.
 */
package ros;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CRestWeb Class
 *
 * This class is used to receive HTTP requests for the REST API and process them.
 *
 */
class CRestWeb extends HttpServlet {
    /**
     * Shared ROS instance used for logins, auditing and request processing; the code allows it to
     * be null, in which case OTP and password logins are skipped.
     */
    ROS ros;

    /**
     * The servlet is built with its ROS instance instead of relying on a no-argument container
     * constructor, so it must be registered as an already constructed object.
     */
    public CRestWeb(ROS ros) {
        this.ros = ros;
    }

    /**
     * GET and POST share one handler, so parameters can arrive either in the query string or in a
     * form body.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Handles the HTTP
     * <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Named log4j logger used for login tracing and request errors.
     */
    private static final Logger log = Logger.getLogger("CRestWeb");

    /**
     * TRACE requests are answered with 405 Method Not Allowed and never reach processRequest.
     */
    @Override
    protected void doTrace(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.sendError(javax.servlet.http.HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        return;
    }

    /**
     * Processes a request for the REST API.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws IOException if an I/O error occurs
     */
    public void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {

        //initialise variables
        Map paramMap = request.getParameterMap();

        // The Servlet API parameter map cannot be modified, so its contents are copied into a
        // Hashtable that later helpers can read and extend.
        Hashtable params = CROSUtils.getmodifiablemap(paramMap);
        
        //Create a list of the request parameters to add to the auditlog.
        JSONArray paramsRequest = CROSUtils.getParamsRequest(params);
        // A JSP page context is borrowed only to read the session-scoped user; it is released
        // before any response is written.
        JspFactory jspFactory = JspFactory.getDefaultFactory();
        // Arguments are no error page, session required, an 8192-byte buffer and autoflush;
        // because a session is required, the myipfixuser attribute can persist between calls.
        PageContext pageContext = jspFactory.getPageContext(this, request,
                response, null, true, 8192, true);
        CWeb.setPageContextSettings(pageContext);
        
        //Get the client IP Address.
        String ipAddress = request.getRemoteAddr();
        CUser thisUser = null; //User local to ros
        CPortalUser portalUser = null; //User logged in through the portalUser parameter.

        // Login order matters: each later method runs only while thisUser is still null, so a
        // session user always wins over OTP, portal and password credentials.
        try {
            // A user already stored in the session skips every login step below and writes no
            // audit event.
            thisUser = (CUser) pageContext.getAttribute("myipfixuser", PageContext.SESSION_SCOPE);

            // OTP login needs a fully loaded ROS with a database manager, because a successful
            // login is recorded through that manager.
            if (thisUser == null && ros != null && !ros.loading && ros.databaseManager != null) {
                if (thisUser == null && request.getParameter("otp") != null && request.getParameter("otpUser") != null) {
                    thisUser = ros.getUserOTP(request.getParameter("otpUser"), request.getParameter("otp"), ipAddress);
                    //add the login to the auditlog
                    if (thisUser != null) {
                        ros.databaseManager.addUserEvent(thisUser, ipAddress, "Login", "Login", paramsRequest.toString());
                    }
                }
            }

            if (thisUser == null) {
                // The portal lookup runs only when the portalUser parameter is non-empty; an
                // absent parameter yields the default "" and is skipped.
                if (CROSUtils.getParamValue(params, "portalUser", "").length() > 0) {
                    log.debug("Checking portalUser:" + portalUser + " " + CROSUtils.getParamValue(params, "portalUser", ""));

                    portalUser = ros.getPortalUser(ipAddress, CROSUtils.getParamValue(params, "portalUser", ""));
                    if (portalUser == null) {
                        log.debug("portalUser== null");
                    } else {
                        log.debug("Logged in:" + portalUser);
                        thisUser = ros.getLocalUser(portalUser.user);
                        //a portal user without a matching local user is not accepted
                        if (thisUser == null) {
                            portalUser = null;
                        }
                    }
                }
            }

            // Password login is the last fallback and has the same loaded-and-database
            // precondition as OTP.
            if (ros != null && !ros.loading && ros.databaseManager != null) {
                if (thisUser == null && request.getParameter("userName") != null
                        && request.getParameter("userPass") != null) {
                    log.info("validating user");
                    thisUser = ros.getUser(request.getParameter("userName"), request.getParameter("userPass"));
                    if (thisUser != null) {
                        ros.databaseManager.addUserEvent(thisUser, ipAddress, "Login", "Login", paramsRequest.toString());
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during login is logged at debug level only, and the request continues
            // with whatever user was found before the failure.
            log.debug(e, e.fillInStackTrace());
        }
        jspFactory.releasePageContext(pageContext);
        
        //Allow cross-origin requests from any origin.
         response.addHeader("Access-Control-Allow-Origin", "*");
        
        //SEND NOT LOGGED IN RESPONSE MESSSAGE
        if (thisUser == null && portalUser == null) {
            // A caller with no user gets the body {"returnCode":"error","errors":"notLoggedIn"}
            // and nothing else.
            PrintWriter p = response.getWriter();
            try {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.put("returnCode", "error");
                jsonResponse.put("errors", "notLoggedIn");

                p.println(jsonResponse.toString());
            } catch (JSONException ex) {
                log.warn(ex, ex.fillInStackTrace());
            }
            return;
        }

        try {
            // This parse only validates jsonRequest: a missing parameter is treated as "{}", and
            // malformed JSON returns an Error object carrying the parser's message.
            new JSONObject(request.getParameter("jsonRequest") == null ? "{}" : request.getParameter("jsonRequest"));
        } catch (JSONException e) {
            response.getWriter().println(new JSONObject().put("returnCode", "Error").put("errors", e.getMessage()));
            return;
        }
        // The type stays "" when jsonRequest is absent or has no type field.
        String thisType = "";
        if (params.containsKey("jsonRequest") && request.getParameter("jsonRequest") != null && new JSONObject(request.getParameter("jsonRequest")).has("type")) {
            JSONObject j = new JSONObject(request.getParameter("jsonRequest"));
            // type may be a single string or an array; for an array only the first element counts,
            // so {"type":["tracefile","x"]} gives "tracefile".
            if (j.get("type").getClass().equals(JSONArray.class)) {
                thisType = j.getJSONArray("type").getString(0);
            } else {
                thisType = j.getString("type");
            }
        }
        
        // A tracefile request receives the raw response and returns before getWriter is called, so
        // the trace output controls how it writes the response.
        if (params.containsKey("jsonRequest") && request.getParameter("jsonRequest") != null && new JSONObject(request.getParameter("jsonRequest")).has("type") && thisType.equals("tracefile")) {
            JSONObject jsonrequest = new JSONObject(request.getParameter("jsonRequest"));
            ros.getTraceFileOutput(response, jsonrequest, new CTimeWindow(thisUser, ros, jsonrequest), thisUser);
            return;
        }

        //SEND JSON RESPONSE MESSSAGE
        PrintWriter p = response.getWriter();
        try {
            JSONObject jsonrequest = null;
            // A jsonRequest parameter takes priority over the body; if it is present but empty,
            // jsonrequest stays null and the reply is "No Request".
            if (params.containsKey("jsonRequest")) {
                String jsonValue = request.getParameter("jsonRequest");
                log.debug("1" + request.getParameter("jsonRequest"));
                if (jsonValue != null && !jsonValue.isEmpty()) {
                    jsonrequest = new JSONObject(jsonValue);
                }
            } else {
                // Without a jsonRequest parameter, the body lines are joined with no separators; a
                // read error is logged and whatever was read so far is kept.
                StringBuilder jb = new StringBuilder();
                String line = null;
                try {
                    BufferedReader reader = request.getReader();
                    while ((line = reader.readLine()) != null) {
                        jb.append(line);
                    }
                } catch (Exception e) {
                    log.warn(e);
                }

                try {
                    log.debug(jb.toString());
                    // An empty or non-JSON body fails here, is logged, and leaves jsonrequest
                    // null.
                    jsonrequest = new JSONObject(jb.toString());
                } catch (Exception e) {
                    log.warn(e + "\n-------\n" + jb.toString() + "\n-------\n", e.fillInStackTrace());
                }
            }

            if (jsonrequest != null) {

                // The request parameters are passed to CROSUtils.populateJSONRequest before
                // processJSONAPI runs.
                CROSUtils.populateJSONRequest(jsonrequest, params);

                //Type as an array if more than one value sent in the request.
                ros.processJSONAPI(p, jsonrequest, thisUser, new CTimeWindow(thisUser, ros, jsonrequest), params, request);
            } else {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.put("returnCode", "No Request");
                p.println(jsonResponse.toString());
            }
        } catch (Exception e) {
            // Any failure while processing is reported to the client as
            // {"returnCode":"Error","errors":message}.
            log.warn(e);
            try {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.put("returnCode", "Error");
                jsonResponse.put("errors", e.getMessage());
                p.println(jsonResponse.toString());
            } catch (JSONException ex) {
                log.warn(ex, ex.fillInStackTrace());
            }

        }

    }
}
