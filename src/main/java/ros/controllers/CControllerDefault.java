/*
 * Turns settings-page requests into changes on the running server. processActions reads the
 * request parameters and picks branches by the "action" value, or by the upload type for multipart
 * bodies. After role checks on the calling user, it calls the ros managers, the customer object or
 * the database directly. Most branches first write an audit row through addUserEvent, carrying the
 * remote address and a JSON copy of the parameters. The branch groups run one after another, so
 * one request can be handled by several groups unless an earlier branch returns. Uploads go to
 * uploadIPViewerIcon or uploadCertificate, and wizard actions go to processWizards, which builds
 * profile objects and then a profiler from them.
 */
package ros.controllers;

import java.io.File;
import java.io.PrintWriter;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CCustomerData;
import ros.CDatabaseManager;
import ros.CDevice;
import ros.CInterface;
import ros.CInterfaceAlarmSetting;
import ros.CPasswordHasher;
import ros.CProfiler;
import ros.CROSUtils;
import ros.CScreenMessage;
import ros.CTrafficGroup;
import ros.CUser;
import ros.ROS;
import ros.kinetica.CKineticaTarget;
import ros.profiler.CProfileBase;
import ros.servers.CGigastor;

/**
 * Controller that passes the name "default" to CControllerBase. It keeps no state of its own
 * beyond the logger. The managers it reaches come from the inherited ros field, the static fields
 * of ROS, CCustomerData.ros or CKineticaTarget.
 */
public class CControllerDefault extends CControllerBase {
    /**
     * One logger shared by all instances. Many branches report missing or bad parameters only
     * here, at warn level, and send nothing back to the client.
     */
    private static Logger log = Logger.getLogger("CControllerDefault");
    /**
     * Hands the controller name and the ros instance to CControllerBase; the ros field read
     * throughout this class is inherited from there.
     */
    public CControllerDefault(ROS ros) {
        super("default", ros);
    }

    /**
     * Entry point for one settings request. tParams holds the request parameters and theUser is
     * the logged-in user or null. out is the response writer that a few branches print short
     * plain-text messages to. UIUpdateID is not read; response is only passed on to the upload
     * methods. Results show up as saved state, screen messages queued on theUser, or text on out.
     */
    @Override
    public void processActions(PrintWriter out, Hashtable tParams, HttpServletRequest request,
                               HttpServletResponse response, PageContext pageContext, int UIUpdateID, CUser theUser) {
        log.debug("processActions ");
        // JSON form of the parameters. Every addUserEvent call below stores its toString, so each
        // audit row carries the submitted values.
        JSONArray paramsRequest = CROSUtils.getParamsRequest(tParams);
        // Client address as reported by the servlet container; it is the source written with each
        // audit event.
        String requestSource = request.getRemoteAddr();

        // Multipart bodies are file uploads. They are handled here and the method returns right
        // after, so an action parameter in the same request is never processed.
        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        if (isMultipart) {
            log.debug("isMultipart:"+CROSUtils.getParamValue(tParams, "fileType", ""));
            // fileType chooses the handler, and both handlers need the "Settings, Global" role.
            // Without the role, or with any other fileType, the upload is dropped and the client
            // gets no message.
            if (CROSUtils.getParamValue(tParams, "fileType", "").equals("certificate")) {
                if (theUser != null && theUser.hasRole("Settings, Global")) {
                    uploadCertificate(out, request, response, theUser);
                }
            } else if (CROSUtils.getParamValue(tParams, "fileType", "").equals("ipviewericon")) {
                if (theUser != null && theUser.hasRole("Settings, Global")) {
                    // iconname becomes the stored file name, with "unknown" as the fallback passed
                    // in; the extension is taken from the uploaded file.
                    uploadIPViewerIcon(out, request, response, theUser,CROSUtils.getParamValue(tParams,"iconname","unknown"));

                }
            }
            return;
        }



        // Nothing below runs without an action parameter, apart from reading subaction at the end.
        if (tParams.containsKey("action")) {

            String action = CROSUtils.getParamValue(tParams, "action", "");
            String settingType = CROSUtils.getParamValue(tParams, "settingType", "");

            // Device settings go to deviceManager with the raw table and the user, whatever the
            // action is, and nothing else in this method runs for them. No role check is made here
            // before the call.
            if (settingType.equals("device") || settingType.equals("devices")) {
                ros.deviceManager.updateSettings(theUser, action, tParams);
                return;
            }

            // Logout removes the user from the shared userHash, keyed by email, and from the
            // session attribute, so later requests in this session have no logged-in user. The
            // audit row is written first, while theUser is still set.
            if (action.equals("logout") && theUser != null) {
                ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                // Logged before and after the removal, so the two map sizes show whether the key
                // was present.
                log.info("Re-setting user " + theUser + " to null" + ros.userHash.size());
                ros.userHash.remove(theUser.getEmail());
                log.info("Re-setting user " + theUser + " to null" + ros.userHash.size());
                // The loop has an empty body: its update clause calls nextElement and logs the
                // key, so each remaining key is written once at debug level.
                for (Enumeration<String> e = ros.userHash.keys(); e.hasMoreElements(); log.debug("userHash:" + e.nextElement())) ;
                // Only the local variable is cleared. The method returns right after, so no later
                // code sees the user.
                theUser = null;
                pageContext.removeAttribute("myipfixuser", PageContext.SESSION_SCOPE);
                return;
            } else if (action.equalsIgnoreCase("Add Server Subnet") && tParams.containsKey("subnetaddress") && tParams.containsKey("subnetmask") && theUser.hasRole("Settings, First Packet Response")) {
                ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, First Packet Response", action, paramsRequest.toString());
                ros.databaseManager.addServerSubnet(theUser.customerid, CROSUtils.getParamValue(tParams, "subnetaddress", ""), CROSUtils.getParamValue(tParams, "subnetmask", ""));
            } else if (action.equalsIgnoreCase("saveNetflowEventAction") && theUser.hasRole("Settings, Alerting")) {
                ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Alerting", action, paramsRequest.toString());
                ros.databaseManager.changeNetflowEventHandling(tParams, theUser);
                return;
            } else if (action.equalsIgnoreCase("saveInterfaceEventAction") && theUser.hasRole("Settings, Alerting")) {
                ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Alerting", action, paramsRequest.toString());
                ros.databaseManager.changeInterfaceEventHandling(tParams, theUser);
                return;
            } else if (action.equalsIgnoreCase("Update Password") && theUser != null) {

                ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                if (tParams.containsKey("email") && theUser.hasRole("Settings, Users")) {
                    ros.databaseManager.updatePassword(CROSUtils.getParamValue(tParams, "email", "!!!  1213215kkj9u34rjkrjqweklrj2903%%ru93jr"), CROSUtils.getParamValue(tParams, "newpassword", "!!!dfsdfsdfsdf54e56f45we4rew$£u93jr"));
                } else {
                    theUser.addScreenMessage(theUser.updatePassword(out, CROSUtils.getParamValue(tParams, "oldpassword", "!!!  1213215kkj9u34rjkrjqweklrj2903%%ru93jr"), CROSUtils.getParamValue(tParams, "newpassword", "!!!dfsdfsdfsdf54e56f45we4rew$£u93jr")));
                }
            } else if (action.equalsIgnoreCase("Update User Theme")) {
                ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                log.warn("thisUser:" + theUser);
                log.warn("thisUser:" + theUser.type);

                // Users whose type is above 1 keep their settings in userldapsettings and not in
                // users. The LDAP accounts added further down are created with type 2.
                if (theUser.type > 1) {
                    //LDAP user
                    log.debug("thisUser.settings:" + theUser.settings);
                    // The theme goes into the in-memory settings object first. That whole object
                    // is then written as text, so any other keys it holds are saved too.
                    theUser.settings.put("theme", CROSUtils.getParamValue(tParams, "theme", "light-theme"));
                    log.debug("thisUser.settings:" + theUser.settings);

                    // Upsert done by hand: count the rows for the email, insert when there are
                    // none, update otherwise.
                    if (ros.databaseManager.getLongFromDB("select count(*)::bigint from userldapsettings where email=?", new Object[]{theUser.email}, 0) == 0) {
                        ros.databaseManager.executePrepared("insert into  userldapsettings (email,settings) values (?,?) ", new Object[]{theUser.email, theUser.settings.toString()});
                    } else {
                        ros.databaseManager.executePrepared("update userldapsettings set settings=? where email=?", new Object[]{theUser.settings.toString(), theUser.email});
                    }


                } else if (tParams.containsKey("email") && theUser.hasRole("Settings, Users")) {
                    JSONObject sett = new JSONObject(ros.databaseManager.getStringFromDB("select settings from users where email=?", new Object[]{CROSUtils.getParamValue(tParams, "email", "-1")}, "{}"));
                    ros.databaseManager.executePrepared("update users set settings=? where email=?", new Object[]{sett.toString(), CROSUtils.getParamValue(tParams, "email", "-2")});
                } else {
                    // The caller's own theme, with light-theme as the fallback passed in.
                    theUser.updateTheme(out, CROSUtils.getParamValue(tParams, "theme", "light-theme"));
                }
            }
            // Second group: permissions, NCIIMS user groups, stress tests, attributes and saved
            // reports. Branches that finish the request return. The saved-report branches and an
            // unmatched attribute type fall through to the later groups.
            if (theUser != null) {
                // Each condition combines the action name with a role and the required keys. A
                // request missing any of these fails the branch and is tried against the later
                // groups instead.
                if (action.equals("Remove User Permission") && theUser.hasRole("Settings, Users") && tParams.containsKey("userGroup") && tParams.containsKey("availableRoles")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    ros.permissionsManager.removePermissionFromRole(CROSUtils.getParamValue(tParams, "userGroup", ""), CROSUtils.getParamValue(tParams, "availableRoles", ""), theUser);
                    return;
                } else if (action.equals("NCIIMS Remove User Group") && theUser.hasRole("Settings, Users") && tParams.containsKey("userID") && tParams.containsKey("userGroupID")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    ros.nciimsmanager.removeUserGroup(CROSUtils.getParamValue(tParams, "userID", ""), CROSUtils.getParamValue(tParams, "userGroupID", ""), theUser);
                    return;
                } else if (action.equals("NCIIMS Add User Group") && theUser.hasRole("Settings, Users") && tParams.containsKey("userID") && tParams.containsKey("userGroupID")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    ros.nciimsmanager.addUserGroup(CROSUtils.getParamValue(tParams, "userID", ""), CROSUtils.getParamValue(tParams, "userGroupID", ""), theUser);
                    return;
                } else if (action.equals("Add User Permission") && theUser.hasRole("Settings, Users") && tParams.containsKey("userGroup") && tParams.containsKey("availableRoles")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    ros.permissionsManager.AddPermissionToRole(CROSUtils.getParamValue(tParams, "userGroup", ""), CROSUtils.getParamValue(tParams, "availableRoles", ""), theUser);
                    return;
                } else if (action.equals("Add User Group") && theUser.hasRole("Settings, Users") && tParams.containsKey("userGroup") && tParams.containsKey("availableRoles")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    // availableRoles is taken straight from the table and cast to String[]. The
                    // other permission branches read it as a single value through getParamValue.
                    ros.permissionsManager.AddPermissionRole(CROSUtils.getParamValue(tParams, "userGroup", ""), (String[]) tParams.get("availableRoles"), theUser);
                    return;
                } else if (action.equals("Remove User Group") && theUser.hasRole("Settings, Users") && tParams.containsKey("userGroup")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    ros.permissionsManager.RemoveRole(CROSUtils.getParamValue(tParams, "userGroup", ""), theUser);
                    return;
                } else if (action.equals("Start Stress Test") && theUser.hasRole("Settings, Performance")) {
                    ros.stressTester.start(CROSUtils.getParamValueInt(tParams, "devices", 100),
                            CROSUtils.getParamValueInt(tParams, "devicesteps", 100),
                            CROSUtils.getParamValueInt(tParams, "flows", 100),
                            CROSUtils.getParamValueInt(tParams, "flowsteps", 100),
                            CROSUtils.getParamValueLong(tParams, "testduration", 60000),
                            CROSUtils.getParamValue(tParams, "startingip", "1.0.0.1"),
                            CROSUtils.getParamValue(tParams, "description", ""),
                            CROSUtils.getParamValueInt(tParams, "testiterations", 1),
                            CROSUtils.getParamValue(tParams, "testrandom", "false").equals("true"));

                    return;
                } else if (action.equals("Start Stress Test From JSON") && theUser.hasRole("Settings, Performance")) {
                    // A failure here is not printed to out. Its text is kept in the
                    // jsonrunnererror field of stressTester, where later requests can read it.
                    try {
                        ros.stressTester.startFromJSON(CROSUtils.getParamValue(tParams, "jsonstresstesters", "[]"));
                    } catch (Exception e) {
                        log.warn(e, e);
                        ros.stressTester.jsonrunnererror = e.toString();
                    }

                    return;
                } else if (action.equals("clearstresstesthistory") && theUser.hasRole("Settings, Performance")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Performance", action, paramsRequest.toString());
                    try {
                        // truncate empties the whole results table. The cast on null selects the
                        // executePrepared overload that takes Object[][].
                        ros.databaseManager.executePrepared("truncate stresstestresults;", (Object[][]) null);
                    } catch (Exception e) {
                        log.warn(e, e.fillInStackTrace());
                    }

                    return;
                } else if (action.equals("deletestresstesthistory") && theUser.hasRole("Settings, Performance")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Performance", action, paramsRequest.toString());
                    try {
                        // A row is deleted only when firstseen, devices and flows all match. A
                        // value that cannot be read is sent as -1.
                        ros.databaseManager.executePrepared("delete from  stresstestresults where firstseen=? and devices=? and flows=?;", new Object[]{CROSUtils.getParamValueLong(tParams, "firstseen", -1),
                                CROSUtils.getParamValueInt(tParams, "devices", -1),
                                CROSUtils.getParamValueInt(tParams, "flows", -1)});
                    } catch (Exception e) {
                        log.warn(e, e.fillInStackTrace());

                    }

                    return;
                } else if (action.equals("Stop Stress Test") && theUser.hasRole("Settings, Performance")) {
                    ros.stressTester.stop();
                    return;
                } else if (action.equals("addAttribute") && tParams.containsKey("attribType") && theUser.hasRole("Settings, Attributes")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Attributes", action, paramsRequest.toString());
                    if (CROSUtils.getParamValueInt(tParams, "attribType", -1) == 5) {
                        ros.getCustomer(theUser.getCustomerID()).addIPAttribute(CROSUtils.getParamValue(tParams, "attribKey", ""), CROSUtils.getParamValueInt(tParams, "category", -1), CROSUtils.getParamValue(tParams, "attribute", ""));
                        return;
                    } else if (CROSUtils.getParamValueInt(tParams, "attribType", -1) == 4) {
                        ros.getCustomer(theUser.getCustomerID()).addMACAttribute(CROSUtils.getParamValue(tParams, "attribKey", ""), CROSUtils.getParamValueInt(tParams, "category", -1), CROSUtils.getParamValue(tParams, "attribute", ""));
                        return;
                    } else if (CROSUtils.getParamValueInt(tParams, "attribType", -1) == 1) {
                        ros.getCustomer(theUser.getCustomerID()).addDeviceAttribute(CROSUtils.getParamValue(tParams, "attribKey", ""), CROSUtils.getParamValueInt(tParams, "category", -1), CROSUtils.getParamValue(tParams, "attribute", ""));
                        return;
                    } else if (CROSUtils.getParamValueInt(tParams, "attribType", -1) == 2) {
                        ros.getCustomer(theUser.getCustomerID()).addInterfaceAttribute(CROSUtils.getParamValue(tParams, "attribKey1", ""), CROSUtils.getParamValue(tParams, "attribKey2", ""), CROSUtils.getParamValueInt(tParams, "category", -1), CROSUtils.getParamValue(tParams, "attribute", ""));
                        return;
                    } else if (CROSUtils.getParamValueInt(tParams, "attribType", -1) == 6) {
                        ros.getCustomer(theUser.getCustomerID()).addUserAttribute(CROSUtils.getParamValue(tParams, "attribKey1", ""), CROSUtils.getParamValue(tParams, "attribKey2", ""), CROSUtils.getParamValueInt(tParams, "category", -1), CROSUtils.getParamValue(tParams, "attribute", ""));
                        return;
                    }
                } else if (action.equals("Remove Attribute") && tParams.containsKey("attribType") && theUser.hasRole("Settings, Attributes")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Attributes", action, paramsRequest.toString());
                    if (CROSUtils.getParamValueInt(tParams, "attribType", -1) == 5) {
                        ros.getCustomer(theUser.getCustomerID()).removeIPAttribute(CROSUtils.getParamValue(tParams, "key1", ""), CROSUtils.getParamValueInt(tParams, "category", -1), CROSUtils.getParamValue(tParams, "attribute", ""));
                        return;
                    } else if (CROSUtils.getParamValueInt(tParams, "attribType", -1) == 4) {
                        ros.getCustomer(theUser.getCustomerID()).removeMACAttribute(CROSUtils.getParamValue(tParams, "key1", ""), CROSUtils.getParamValueInt(tParams, "category", -1), CROSUtils.getParamValue(tParams, "attribute", ""));
                        return;
                    } else if (CROSUtils.getParamValueInt(tParams, "attribType", -1) == 1) {
                        ros.getCustomer(theUser.getCustomerID()).removeDeviceAttribute(CROSUtils.getParamValue(tParams, "key1", ""), CROSUtils.getParamValueInt(tParams, "category", -1), CROSUtils.getParamValue(tParams, "attribute", ""));
                        return;
                    } else if (CROSUtils.getParamValueInt(tParams, "attribType", -1) == 2) {
                        ros.getCustomer(theUser.getCustomerID()).removeInterfaceAttribute(CROSUtils.getParamValue(tParams, "key1", ""), CROSUtils.getParamValue(tParams, "key2", ""), CROSUtils.getParamValueInt(tParams, "category", -1), CROSUtils.getParamValue(tParams, "attribute", ""));
                        return;
                    } else if (CROSUtils.getParamValueInt(tParams, "attribType", -1) == 6) {
                        ros.getCustomer(theUser.getCustomerID()).removeUserAttribute(CROSUtils.getParamValue(tParams, "key1", ""), CROSUtils.getParamValue(tParams, "key2", ""), CROSUtils.getParamValueInt(tParams, "category", -1), CROSUtils.getParamValue(tParams, "attribute", ""));
                        return;
                    }
                } else if (action.equals("removeSavedReport")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Reports", action, paramsRequest.toString());
                    if (tParams.containsKey("savedReportID")) {


                        if (theUser.canEditSavedReports() || ros.databaseManager.getStringFromDB("select userid from savedreports where id = ?", new Object[]{CROSUtils.getParamValueInt(tParams, "savedReportID", -1)}, "").equals(theUser.getName())) {

                            ros.databaseManager.executePrepared("delete from savedreports where id =?", new Object[]{CROSUtils.getParamValueInt(tParams, "savedReportID", -1)});
                        }
                    }
                } else if (action.equals("saveSavedReportDescription")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Reports", action, paramsRequest.toString());
                    if (tParams.containsKey("savedReportID") && tParams.containsKey("description")) {
                        if (theUser.canEditSavedReports() || ros.databaseManager.getStringFromDB("select userid from savedreports where id = ?", new Object[]{CROSUtils.getParamValueInt(tParams, "savedReportID", -1)}, "").equals(theUser.getName())) {

                            ros.databaseManager.executePrepared("update savedreports set description=? where id =?", new Object[]{CROSUtils.getParamValue(tParams, "description", ""), CROSUtils.getParamValueInt(tParams, "savedReportID", -1)});
                        }
                    }
                } else if (action.equals("saveSavedReportAppliedFilter")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Reports", action, paramsRequest.toString());
                    if (tParams.containsKey("savedReportID") && tParams.containsKey("appliedfilter")) {
                        if (theUser.canEditSavedReports() || ros.databaseManager.getStringFromDB("select userid from savedreports where id = ?", new Object[]{CROSUtils.getParamValueInt(tParams, "savedReportID", -1)}, "").equals(theUser.getName())) {

                            ros.databaseManager.executePrepared("update savedreports set appliedfilter=? where id =?", new Object[]{CROSUtils.getParamValue(tParams, "appliedfilter", ""), CROSUtils.getParamValueInt(tParams, "savedReportID", -1)});
                        }
                    }
                }
            }
            // Third group: local and LDAP accounts, LDAP groups and data access groups, all behind
            // "Settings, Users". Each matched branch returns, so no later group sees these
            // actions.
            if (theUser != null && theUser.hasRole("Settings, Users")) {
                if (action.equalsIgnoreCase("Add LDAP User")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    if (tParams.containsKey("userid") && tParams.containsKey("userdomain")) {
                        long count = ros.databaseManager.getLongFromDB("select count(*) from users where email = ?", new Object[]{CROSUtils.getParamValue(tParams, "userdomain", "").toLowerCase() + "\\" + CROSUtils.getParamValue(tParams, "userid", "").toLowerCase()}, 0);
                        if (count > 0) {
                            // A duplicate is reported as plain text on out and nothing is changed.
                            out.println("User already exists");
                        } else {

                            ros.databaseManager.addUser(CROSUtils.getParamValue(tParams, "userdomain", "").toLowerCase() + "\\" + CROSUtils.getParamValue(tParams, "userid", "").toLowerCase(), CROSUtils.getParamValue(tParams, "userid", ""), "LDAP", theUser, 2);
                        }
                    }
                    return;
                } else if (action.equalsIgnoreCase("Save Access Group Members")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    if (tParams.containsKey("dagid")) {
                        // Only dagid is required. Name, description and tgselected are passed as
                        // found, with tgselected cast to String[].
                        ros.saveDataAccessGroupMembers(CROSUtils.getParamValueInt(tParams, "dagid", 0), CROSUtils.getParamValue(tParams, "dagname", ""), CROSUtils.getParamValue(tParams, "dagdesc", ""), (String[]) tParams.get("tgselected"));
                    }
                    return;
                } else if (action.equalsIgnoreCase("Add Access Group")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    if (tParams.containsKey("dagname") && tParams.containsKey("dagdescription")) {
                        ros.addDataAccessGroup(CROSUtils.getParamValue(tParams, "dagname", ""), CROSUtils.getParamValue(tParams, "dagdescription", ""));
                    }
                    return;
                } else if (action.equalsIgnoreCase("Update Data Access Group")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    if (tParams.containsKey("dagid")) {
                        // A data access group is attached to one user by email, or else to an LDAP
                        // group by name. When both are sent, the email wins.
                        if (tParams.containsKey("email")) {
                            ros.databaseManager.executePrepared("update users set dagid=? where email=?", new Object[]{CROSUtils.getParamValueInt(tParams, "dagid", 0), CROSUtils.getParamValue(tParams, "email", "")});
                        } else if (tParams.containsKey("ldapgroup")) {
                            ros.databaseManager.executePrepared("update ldapgroups set dagid=? where name=?", new Object[]{CROSUtils.getParamValueInt(tParams, "dagid", 0), CROSUtils.getParamValue(tParams, "ldapgroup", "")});
                        }
                    }
                    return;
                } else if (action.equalsIgnoreCase("Remove Access Group")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    if (tParams.containsKey("dagid")) {
                        ros.removeDataAccessGroup(CROSUtils.getParamValueInt(tParams, "dagid", 0));
                    }
                    return;
                } else if (action.equalsIgnoreCase("Add LDAP Group")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    if (tParams.containsKey("ldapgroup") && tParams.containsKey("permissions")) {
                        // The duplicate check matches the exact group name, without lower-casing.
                        long count = ros.databaseManager.getLongFromDB("select count(*) from ldapgroups where name = ? ", new Object[]{CROSUtils.getParamValue(tParams, "ldapgroup", "")}, 0);
                        if (count > 0) {
                            out.println("Group already exists");
                        } else {

                            // permissions is handed over as the raw table value, without
                            // conversion to text.
                            ros.databaseManager.addLDAPGroup(CROSUtils.getParamValue(tParams, "ldapgroup", ""), tParams.get("permissions"), theUser.email);
                        }
                    }
                    return;
                } else if (action.equalsIgnoreCase("Add LDAP Nested Group")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    if (tParams.containsKey("ldapgroup")) {
                        long count = ros.databaseManager.getLongFromDB("select count(*) from ldapnestedgroups where name = ? ", new Object[]{CROSUtils.getParamValue(tParams, "ldapgroup", "")}, 0);
                        if (count > 0) {
                            out.println("Group already exists");
                        } else {

                            ros.databaseManager.addLDAPNestedGroup(CROSUtils.getParamValue(tParams, "ldapgroup", ""), theUser.email);
                        }
                        // This runs for a duplicate name too. When an LDAP server object exists,
                        // it reloads its nested group list after the insert.
                        if (ros.ldapServer != null) {
                            ros.ldapServer.getNestedLDAPGroups();
                        }
                    }
                    return;
                } else if (action.equalsIgnoreCase("Remove LDAP Group")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    if (tParams.containsKey("ldapgroup")) {
                        ros.databaseManager.removeLDAPGroup(CROSUtils.getParamValue(tParams, "ldapgroup", ""), theUser.email);
                    }
                    return;
                } else if (action.equalsIgnoreCase("Remove Nested LDAP Group")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    if (tParams.containsKey("ldapgroup")) {
                        ros.databaseManager.removeLDAPNestedGroup(CROSUtils.getParamValue(tParams, "ldapgroup", ""), theUser.email);
                    }
                    return;
                }

            }
            // Alerting part of Save Report Settings. There is no return, so the same request also
            // reaches the Reporting part further down, and a user with both roles gets both sets
            // saved. The audit row is written before the role check, so it is recorded even when
            // nothing is saved.
            if (theUser != null && action.equals("Save Report Settings")) {
                ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Alerting", action, paramsRequest.toString());
                if (theUser.hasRole("Settings, Alerting")) {
                    if (tParams.containsKey("syslogServer")) {
                        // A setting is stored only if its key was sent; keys left out are not
                        // touched.
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("syslogServer", CROSUtils.getParamValue(tParams, "syslogServer", ""), false);
                    }
                    // Per-event syslog switches. The value is stored as text, with "false" as the
                    // fallback passed in.
                    for (String s : new String[]{"syslogEnabledBlackListSrc",
                            "syslogEnabledBlackListDst",
                            "syslogEnabledSynDstNetworkAndPortSweep",
                            "syslogEnabledSynDstPortSweep",
                            "syslogEnabledSynDstUnreachableServer",
                            "syslogEnabledSynSrcNetworkAndPortSweep",
                            "syslogEnabledSynSrcPort",
                            "syslogEnabledSynSrcNetworkSweep",
                            "syslogEnabledProfile",
                            "syslogEnabledDeviceRestartsSendingFlows",
                            "syslogEnabledDeviceStopsSendingFlows",
                            "syslogEnabledInterfaceUsageCleared",
                            "syslogEnabledInterfaceUsageTriggered",

                    }) {
                        if (tParams.containsKey(s)) {
                            ros.getCustomer(theUser.getCustomerID()).addSettingSingle(s, CROSUtils.getParamValue(tParams, s, "false"), false);
                        }
                    }
                    // Same event list as the syslog switches, for mail.
                    for (String s : new String[]{"mailEnabledBlackListSrc",
                            "mailEnabledBlackListDst",
                            "mailEnabledSynDstNetworkAndPortSweep",
                            "mailEnabledSynDstPortSweep",
                            "mailEnabledSynDstUnreachableServer",
                            "mailEnabledSynSrcNetworkAndPortSweep",
                            "mailEnabledSynSrcPort",
                            "mailEnabledSynSrcNetworkSweep",
                            "mailEnabledProfile",
                            "mailEnabledDeviceRestartsSendingFlows",
                            "mailEnabledDeviceStopsSendingFlows",
                            "mailEnabledInterfaceUsageCleared",
                            "mailEnabledInterfaceUsageTriggered"

                    }) {
                        if (tParams.containsKey(s)) {
                            ros.getCustomer(theUser.getCustomerID()).addSettingSingle(s, CROSUtils.getParamValue(tParams, s, "false"), false);
                        }
                    }
                }
            }

            // Fourth group, for any logged-in user: a long chain of single actions, each with its
            // own role check. Most branches here do not return, so the reporting, blacklist and
            // global-setting blocks after the chain still run for the same request.
            if (theUser != null) {
                if (action.equalsIgnoreCase("Save Users Name") && theUser.hasRole("Settings, Users")) {
                    if (tParams.containsKey("email")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                        ros.databaseManager.executePrepared("update users set name=? where email=?", new Object[]{CROSUtils.getParamValue(tParams, "display", ""), CROSUtils.getParamValue(tParams, "email", "")});
                    }
                } else if (action.equalsIgnoreCase("saveSysOIDToSNMPProbe") && theUser.hasRole("Settings, Devices")) {
                    // Both sysoid and snmpPollerClasses are needed. Otherwise the user gets a
                    // screen message showing what arrived, and no audit row is written.
                    if (tParams.containsKey("sysoid") && tParams.containsKey("snmpPollerClasses")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Devices", action, paramsRequest.toString());
                        ros.deviceManager.updateSysOIDToSNMPPoller(CROSUtils.getParamValue(tParams, "sysoid", ""), CROSUtils.getParamValue(tParams, "snmpPollerClasses", ""));

                    } else {
                        theUser.addScreenMessage(new CScreenMessage("Parameters not supplier. sysoid:" + CROSUtils.getParamValue(tParams, "sysoid", "") + " snmpPollerClasses:" + CROSUtils.getParamValue(tParams, "snmpPollerClasses", ""), 0));

                    }
                } else if (action.equalsIgnoreCase("Save Mac Vendor")
                        && tParams.containsKey("vendorPrefix")
                        && tParams.containsKey("prefixLength")
                        && tParams.containsKey("vendorName")
                        && theUser.hasRole("Settings, Global")
                ) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    // The vendor prefix and its length identify the entry; the removal branch
                    // below uses the same pair.
                    ros.databaseManager.saveMacVendor(CROSUtils.getParamValue(tParams, "vendorPrefix", ""), CROSUtils.getParamValue(tParams, "vendorName", ""), CROSUtils.getParamValueInt(tParams, "prefixLength", 0));
                } else if (action.equalsIgnoreCase("Remove Mac Vendor")
                        && tParams.containsKey("vendorPrefix")
                        && tParams.containsKey("prefixLength")
                        && theUser.hasRole("Settings, Global")
                ) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    ros.databaseManager.removeMacVendor(CROSUtils.getParamValue(tParams, "vendorPrefix", ""), CROSUtils.getParamValueInt(tParams, "prefixLength", 0));
                } else if (action.equalsIgnoreCase("Save Multiserver Setting") && tParams.containsKey("multiserverid") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    // username, password and dbname are each saved separately for server
                    // multiserverid, which falls back to 1. A request can therefore change any
                    // subset of the three.
                    for (String s : new String[]{"username", "password", "dbname"}) {
                        if (tParams.containsKey(s)) {
                            ros.databaseManager.saveMultserverSettings(CROSUtils.getParamValueInt(tParams, "multiserverid", 1), s, CROSUtils.getParamValue(tParams, s, ""));
                        }
                    }
                } else if (action.startsWith("wizard")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    processWizards(action, tParams, theUser);
                    return;
                } else if (action.equalsIgnoreCase("savenewgigastor") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    // All four gigastor fields are required. The trailing false is passed through
                    // to addGigastor as given.
                    if (tParams.containsKey("gigastorPassword") && tParams.containsKey("gigastorURL") && tParams.containsKey("gigastorUser") && tParams.containsKey("gigastorDisplay")) {
                        ros.addGigastor(
                                CROSUtils.getParamValue(tParams, "gigastorURL", ""),
                                CROSUtils.getParamValue(tParams, "gigastorDisplay", ""),
                                CROSUtils.getParamValue(tParams, "gigastorUser", ""),
                                CROSUtils.getParamValue(tParams, "gigastorPassword", ""),
                                false
                        );
                    } else {
                        log.warn("Invalid params sent " + theUser);
                    }
                    return;
                } else if (action.toLowerCase().startsWith("save gigastor ") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    if (tParams.containsKey("gigastorURL")) {
                        if (ros.gigastors.containsKey(CROSUtils.getParamValue(tParams, "gigastorURL", ""))) {
                            CGigastor g = ros.gigastors.get(CROSUtils.getParamValue(tParams, "gigastorURL", ""));
                            if (tParams.containsKey("gigastorUser")) {
                                g.username = CROSUtils.getParamValue(tParams, "gigastorUser", "");
                                g.save(ros.databaseManager);
                            }
                            if (tParams.containsKey("gigastorDisplay")) {
                                g.display = CROSUtils.getParamValue(tParams, "gigastorDisplay", "");
                                g.save(ros.databaseManager);
                            }
                            if (tParams.containsKey("gigastorPassword")) {
                                g.password = CROSUtils.getParamValue(tParams, "gigastorPassword", "");
                                g.save(ros.databaseManager);
                            }

                        } else {
                            log.warn("No valid gigastor sent " + CROSUtils.getParamValue(tParams, "gigastorURL", "") + " " + theUser);
                        }
                    } else {
                        log.warn("Invalid params sent " + theUser);
                    }
                    return;
                } else if (action.equals("Remove Gigastor") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    if (tParams.containsKey("gigastorURL")) {
                        // Removed from the in-memory map first, then from the gigastors table by
                        // URL.
                        if (ros.gigastors.containsKey(CROSUtils.getParamValue(tParams, "gigastorURL", ""))) {
                            ros.gigastors.remove(CROSUtils.getParamValue(tParams, "gigastorURL", ""));
                            ros.databaseManager.executePrepared("delete from gigastors where url=?", new Object[]{CROSUtils.getParamValue(tParams, "gigastorURL", "")});

                        } else {
                            log.warn("No valid gigastor sent " + CROSUtils.getParamValue(tParams, "gigastorURL", "") + " " + theUser);
                        }
                    } else {
                        log.warn("Invalid params sent " + theUser);
                    }
                    return;
                } else if (action.equalsIgnoreCase("saveInterface") && theUser.hasRole("Settings, Devices")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Devices", action, paramsRequest.toString());


                    if (tParams.containsKey("device") && tParams.containsKey("ifindex")) {
                        CDevice d = ros.getCustomer(0).getDevice(CROSUtils.getParamValue(tParams, "device", "0"));
                        if (d != null) {
                            // ifindex is read as an int, -1 when it cannot be read, and must be a
                            // key of d.interfaces.
                            if (d.interfaces.containsKey(CROSUtils.getParamValueInt(tParams, "ifindex", -1))) {
                                CInterface iface = d.interfaces.get(CROSUtils.getParamValueInt(tParams, "ifindex", -1));
                                if (tParams.containsKey("ifname")) {
                                    if (CROSUtils.getParamValue(tParams, "ifname", "").equals("")) {
                                        iface.manualname = false;
                                        iface.setIfName("", true);
                                    } else {
                                        iface.manualname = true;
                                        iface.setIfName(CROSUtils.getParamValue(tParams, "ifname", iface.getIfName()), true);
                                    }
                                }
                                if (tParams.containsKey("ifalias")) {
                                    if (CROSUtils.getParamValue(tParams, "ifalias", "").equals("")) {
                                        iface.manualalias = false;
                                        iface.setIfAlias("", true);
                                    } else {
                                        iface.manualalias = true;
                                        iface.setIfAlias(CROSUtils.getParamValue(tParams, "ifalias", iface.getIfAlias()), true);
                                    }
                                }
                                if (tParams.containsKey("ifdesc")) {
                                    if (CROSUtils.getParamValue(tParams, "ifdesc", "").equals("")) {
                                        iface.manualdesc = false;
                                        iface.setIfDescr("", true);
                                    } else {
                                        iface.manualdesc = true;
                                        iface.setIfDescr(CROSUtils.getParamValue(tParams, "ifdesc", iface.getIfDescr()), true);
                                    }
                                }
                                // Speeds work differently from the text fields. An empty value
                                // only clears manualspeed and calls save with a code, without
                                // setting a speed. A non-empty value goes through TextToSpeed.
                                // manualspeed is one flag for both directions, so clearing either
                                // direction clears it for both.
                                if (tParams.containsKey("ifspeedin")) {
                                    if (CROSUtils.getParamValue(tParams, "ifspeedin", "").equals("")) {

                                        iface.manualspeed = false;
                                        iface.save(11);
                                    } else {
                                        iface.manualspeed = true;
                                        iface.setIfSpeedIn(CROSUtils.TextToSpeed(CROSUtils.getParamValue(tParams, "ifspeedin", iface.getSpeedIn() + "")), true);
                                    }

                                }
                                if (tParams.containsKey("ifspeedout")) {
                                    if (CROSUtils.getParamValue(tParams, "ifspeedout", "").equals("")) {
                                        iface.manualspeed = false;
                                        iface.save(12);
                                    } else {
                                        iface.manualspeed = true;
                                        iface.setIfSpeedOut(CROSUtils.TextToSpeed(CROSUtils.getParamValue(tParams, "ifspeedout", iface.getSpeedOut() + "")), true);
                                    }
                                }
                            } else {
                                log.warn("No such interface specified " + CROSUtils.getParamValueInt(tParams, "ifindex", -1) + " on :" + d);
                            }
                        } else {
                            log.warn("No such device specified");

                        }
                    } else {
                        log.warn("No interface or device specified");
                    }
                } else if (action.equalsIgnoreCase("Save Disk Free Space") && theUser.hasRole("Settings, Global")) {
                    // All three disk settings are stored as running parameters. monitorDiskEnabled
                    // is stored even when not sent, with "" as its fallback. checkFreeSpace then
                    // runs at once.
                    if (tParams.containsKey("monitorDiskDrive") && tParams.containsKey("monitorDiskSpace")) {
                        ros.addRunningParam("monitorDiskDrive", CROSUtils.getParamValue(tParams, "monitorDiskDrive", ""), false);
                        ros.addRunningParam("monitorDiskSpace", CROSUtils.getParamValue(tParams, "monitorDiskSpace", ""), false);
                        ros.addRunningParam("monitorDiskEnabled", CROSUtils.getParamValue(tParams, "monitorDiskEnabled", ""), false);
                        ros.databaseManager.checkFreeSpace();
                    } else {
                        out.println("Not enough params provided.");
                    }
                } else if (action.equalsIgnoreCase("Save Web Settings") && theUser.hasRole("Settings, Global")) {
                    // set[i] and setDefaults[i] pair up by index. A header is stored as a running
                    // parameter only when its key was sent.
                    String[] set = {"X-FRAME-OPTIONS", "Strict-Transport-Security"};
                    String[] setDefaults = {"SAMEORIGIN", "max-age=10368000"};
                    for (int i = 0; i < set.length; ++i) {
                        if (tParams.containsKey(set[i])) {
                            ros.addRunningParam(set[i], CROSUtils.getParamValue(tParams, set[i], setDefaults[i]), false);
                            log.warn("Setting " + set[i] + " " + CROSUtils.getParamValue(tParams, set[i], setDefaults[i]));
                        }
                    }
                } else if (action.equalsIgnoreCase("Save NCIIMS Settings") && theUser.hasRole("Settings, Global")) {
                    if (tParams.containsKey("nciims")) {
                        // The nciims value is stored as a running parameter; no audit row is
                        // written for it.
                        ros.addRunningParam("nciims", CROSUtils.getParamValue(tParams, "nciims", ""), false);
                        log.warn("Setting nciims " + CROSUtils.getParamValue(tParams, "nciims", ""));

                    }
                } else if (action.equalsIgnoreCase("Save Keystore Settings") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    if (tParams.containsKey("keyStoreLocation") && tParams.containsKey("keyStorePassword")) {
                        // Java evaluates the fallback before the call, so getRunningArg runs even
                        // when the parameter is sent. Its own fallback is
                        // resourceLocation/prepos/roskeystore.jks.
                        ros.addRunningParam("keyStoreLocation", CROSUtils.getParamValue(tParams, "keyStoreLocation", ros.getRunningArg("keyStoreLocation", ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "roskeystore.jks")));
                        ros.addRunningParam("keyStorePassword", CROSUtils.getParamValue(tParams, "keyStorePassword", ros.getRunningArg("keyStorePassword", "KEYSTORE_PASSWORD_PLACEHOLDER")));
                        // A blank form field arrives as an empty string and passes the containsKey
                        // check, so the built-in value is written back here.
                        if (ros.runningargs.get("keyStoreLocation").length() == 0) {
                            ros.addRunningParam("keyStoreLocation", ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "roskeystore.jks");
                        }
                        if (ros.runningargs.get("keyStorePassword").length() == 0) {
                            ros.addRunningParam("keyStorePassword", "KEYSTORE_PASSWORD_PLACEHOLDER");
                        }
                        // HTTPS is restarted only after both parameters are final.
                        ros.webManager.restartHTTPS();
                    } else {
                        out.println("Not enough params provided.");
                    }
                } else if (action.equalsIgnoreCase("Remove User") && theUser.hasRole("Settings, Users")) {
                    // Deleting one's own account is refused, compared without case. The deleted
                    // user is also removed from userHash under the lower-cased email.
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    if (tParams.containsKey("email")) {
                        log.debug("Removing user:" + CROSUtils.getParamValue(tParams, "email", ""));
                        if (!CROSUtils.getParamValue(tParams, "email", "").equalsIgnoreCase(theUser.getEmail())) {
                            ros.databaseManager.executePrepared("delete from users where email=?", new Object[]{CROSUtils.getParamValue(tParams, "email", "")});
                            ros.userHash.remove(CROSUtils.getParamValue(tParams, "email", "").toLowerCase());
                        } else {
                            out.println("Cannot remove self");
                        }
                    }
                } else if (action.equalsIgnoreCase("Change User Password")) {
                    // Allowed for a "Settings, Users" holder or for a user changing their own
                    // password. The check happens inside the branch, after the audit row is
                    // written.
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    if (tParams.containsKey("email") && tParams.containsKey("password")) {
                        log.warn("Change User Password user:" + CROSUtils.getParamValue(tParams, "email", ""));
                        if (theUser.hasRole("Settings, Users") || CROSUtils.getParamValue(tParams, "email", "").equalsIgnoreCase(theUser.getEmail())) {
                            String salt = CPasswordHasher.getSalt();
                            // A fresh salt is made on every change and stored beside the salted
                            // hash. The row is found by the lower-cased email.
                            String hashed = CPasswordHasher.createSaltedPassword(CROSUtils.getParamValue(tParams, "password", ""), salt);
                            ros.databaseManager.executePrepared("update users set salt=?,password =? where email=?", new Object[]{salt, hashed, CROSUtils.getParamValue(tParams, "email", "").toLowerCase()});
                        } else {
                            log.warn("Cannot remove self");
                            out.println("Cannot remove self");
                        }
                    } else {
                        log.warn("Not enough parameters supplied");
                        out.println("Not enough parameters supplied");
                    }
                } else if (action.equalsIgnoreCase("Add User") && theUser.hasRole("Settings, Users")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    if (tParams.containsKey("email") && tParams.containsKey("password")) {
                        long count = ros.databaseManager.getLongFromDB("select count(*) from users where email = ?", new Object[]{CROSUtils.getParamValue(tParams, "email", "").toLowerCase()}, 0);
                        if (count > 0) {
                            out.println("User already exists");
                        } else {
                            ros.databaseManager.addUser(CROSUtils.getParamValue(tParams, "email", "").toLowerCase(),
                                    CROSUtils.getParamValue(tParams, "display", ""),
                                    CROSUtils.getParamValue(tParams, "password", ""),
                                    theUser, 1);
                        }
                        // This block runs whether or not the user was just created. For an
                        // existing email it still replaces that user's permission list with the
                        // single value sent.
                        if (tParams.containsKey("permissions")) {
                            JSONObject jso = new JSONObject(ros.databaseManager.getStringFromDB("select settings from users where email =?", new Object[]{CROSUtils.getParamValue(tParams, "email", "").toLowerCase()}, "{'permisssions':'['Normal User']'}"));
                            // permissions becomes a one-element array; "Normal User" gives
                            // ["Normal User"].
                            jso.put("permissions", new JSONArray().put(CROSUtils.getParamValue(tParams, "permissions", "Normal User")));
                            ros.databaseManager.executePrepared("update users set settings=? where email=?", new Object[]{jso.toString(), CROSUtils.getParamValue(tParams, "email", "").toLowerCase()});

                        }
                    }
                } else if (action.equalsIgnoreCase("Remove Server Subnet") && tParams.containsKey("serversubnetid") && theUser.hasRole("Settings, First Packet Response")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, First Packet Response", action, paramsRequest.toString());
                    ros.databaseManager.removeServerSubnet(theUser.customerid, CROSUtils.getParamValueLong(tParams, "serversubnetid", -1));

                } else if (action.equalsIgnoreCase("Save Server Setting") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());

                    // The whole parameter table goes to saveServerSettings, which picks out its
                    // fields.
                    ros.saveServerSettings(tParams);

                } else if (action.equalsIgnoreCase("Save Ldap Settings") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());

                    // Every LDAP field is passed as text, and LDAPTLS has "false" as its fallback.
                    // When an LDAP server object exists afterwards, its settings are tested and
                    // its nested groups reloaded.
                    ros.addLDAP(CROSUtils.getParamValue(tParams, "ldapServer", ""),
                            CROSUtils.getParamValue(tParams, "ldapUser", ""),
                            CROSUtils.getParamValue(tParams, "ldapDomain", ""),
                            CROSUtils.getParamValue(tParams, "ldapPassword", ""),
                            CROSUtils.getParamValue(tParams, "LDAPUserGroupMemberField", ""),
                            CROSUtils.getParamValue(tParams, "LDAPUserSearchFilter", ""),
                            CROSUtils.getParamValue(tParams, "LDAPGroupField", ""),
                            CROSUtils.getParamValue(tParams, "LDAPGroupSearch", ""),
                            CROSUtils.getParamValue(tParams, "LDAPGroupSearchFilter", ""),
                            CROSUtils.getParamValue(tParams, "LDAPUserDN", ""),
                            CROSUtils.getParamValue(tParams, "LDAPUserDNField", ""),
                            CROSUtils.getParamValue(tParams, "LDAPGroupDN", ""),
                            CROSUtils.getParamValue(tParams, "LDAPTLS", "false")
                    );
                    if (ros.ldapServer != null) {
                        ros.ldapServer.testSettings();
                        ros.ldapServer.getNestedLDAPGroups();
                    }

                } else if (action.equalsIgnoreCase("Add Server Subnet Port") && tParams.containsKey("serversubnetid") && tParams.containsKey("serversubnetport") && theUser.hasRole("Settings, First Packet Response")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, First Packet Response", action, paramsRequest.toString());
                    ros.databaseManager.addServerSubnetPort(theUser.customerid, CROSUtils.getParamValueLong(tParams, "serversubnetid", -1), CROSUtils.getParamValue(tParams, "serversubnetport", ""), CROSUtils.getParamValue(tParams, "serversubnetportdescription", ""));

                } else if (action.equalsIgnoreCase("Remove Server Subnet Port") && tParams.containsKey("serversubnetid") && tParams.containsKey("serversubnetport") && theUser.hasRole("Settings, First Packet Response")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, First Packet Response", action, paramsRequest.toString());
                    ros.databaseManager.removeServerSubnetPort(theUser.customerid, CROSUtils.getParamValueLong(tParams, "serversubnetid", -1), CROSUtils.getParamValue(tParams, "serversubnetport", ""), CROSUtils.getParamValue(tParams, "serversubnetportdescription", ""));
                } else if (action.equals("savecustomersettings") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    if (CROSUtils.getParamValue(tParams, "settingname", "").equals("snmpsettings")) {
                        ros.getCustomer(theUser.getCustomerID()).addSetting(CROSUtils.getParamValue(tParams, "settingname", ""), new JSONObject().put("version", 2).put("string", Base64.encodeBase64String((CROSUtils.getParamValue(tParams, "setting", "")).getBytes())).put("retries", 2).put("timeout", 1000).toString(), false);
                    } else {
                        ros.getCustomer(theUser.getCustomerID()).addSetting(CROSUtils.getParamValue(tParams, "settingname", ""), CROSUtils.getParamValue(tParams, "setting", ""), false);
                    }

                } else if (action.equals("savecustomersettingsv3") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    ros.getCustomer(theUser.getCustomerID()).addSetting(CROSUtils.getParamValue(tParams, "settingname", ""),
                            new JSONObject().put("version", 3).
                                    put("priv", CROSUtils.getParamValue(tParams, "settingPriv", "")).
                                    put("auth", CROSUtils.getParamValue(tParams, "settingAuth", "")).
                                    put("pass", Base64.encodeBase64String((CROSUtils.getParamValue(tParams, "settingPass", "")).getBytes())).
                                    put("user", Base64.encodeBase64String((CROSUtils.getParamValue(tParams, "settingUser", "")).getBytes())).
                                    put("context", Base64.encodeBase64String((CROSUtils.getParamValue(tParams, "settingContext", "")).getBytes())).
                                    put("privpass", Base64.encodeBase64String((CROSUtils.getParamValue(tParams, "settingPrivPass", "")).getBytes())).
                                    put("timeout", 1000).
                                    put("retries", 2).
                                    toString(), false);

                }
                // Reporting block. It runs for every logged-in user with the role after the chain
                // above, unless a branch there returned.
                if (theUser.hasRole("Settings, Reporting")) {
                    if (action.equals("Add JSON Report")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Reporting", action, paramsRequest.toString());
                        // Four non-breaking spaces before a quote are reduced to the bare quote,
                        // and every CR and LF is removed before parsing. The debug line shows the
                        // text after this cleanup.
                        if (tParams.containsKey("jsonreport")) {
                            log.debug(CROSUtils.getParamValue(tParams, "jsonreport", "{}").replaceAll("\u00a0\u00a0\u00a0\u00a0\"","\"").replaceAll("\n", "").replaceAll("\r", ""));
                            // Text that is not valid JSON makes the JSONObject constructor throw,
                            // and this method does not catch it.
                            ros.getCustomer(theUser.getCustomerID()).addForensicsReports(new JSONObject(CROSUtils.getParamValue(tParams, "jsonreport", "{}").replaceAll("\u00a0\u00a0\u00a0\u00a0\"","\"").replaceAll("\n", "").replaceAll("\r", "")));
                        } else {
                            log.warn("No jsonreport supplied");
                        }
                        return;

                    } else if (action.equals("Save Report Settings")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Reporting", action, paramsRequest.toString());
                        if (tParams.containsKey("forensicstablerows")) {
                            ros.getCustomer(theUser.getCustomerID()).addSettingSingle("forensicstablerows", CROSUtils.getParamValue(tParams, "forensicstablerows", "10"), false);
                        }
                        if (tParams.containsKey("forensicsMinDuration")) {
                            ros.getCustomer(theUser.getCustomerID()).addSettingSingle("forensicsMinDuration", CROSUtils.getParamValue(tParams, "forensicsMinDuration", "60000"), false);
                        }
                        if (tParams.containsKey("forensicsgraphrows")) {
                            ros.getCustomer(theUser.getCustomerID()).addSettingSingle("forensicsgraphrows", CROSUtils.getParamValue(tParams, "forensicsgraphrows", "10"), false);
                        }
                        if (tParams.containsKey("defaultSearchPeriod")) {
                            ros.getCustomer(theUser.getCustomerID()).addSettingSingle("defaultSearchPeriod", CROSUtils.getParamValue(tParams, "defaultSearchPeriod", "1"), false);
                        }
                        if (tParams.containsKey("forensicsmaxtablerows")) {
                            ros.getCustomer(theUser.getCustomerID()).addSettingSingle("forensicsmaxtablerows", CROSUtils.getParamValue(tParams, "forensicsmaxtablerows", "10000"), false);
                        }
                        if (tParams.containsKey("defaultReportingPeriod")) {
                            // The fallback "" + 3600 * 1000 * 2 is "7200000", two hours in
                            // milliseconds. The summary period below works out to 43200000, twelve
                            // hours.
                            ros.getCustomer(theUser.getCustomerID()).addSettingSingle("defaultReportingPeriod", CROSUtils.getParamValue(tParams, "defaultReportingPeriod", "" + 3600 * 1000 * 2), false);
                        }
                        if (tParams.containsKey("defaultSummaryReportingPeriod")) {
                            ros.getCustomer(theUser.getCustomerID()).addSettingSingle("defaultSummaryReportingPeriod", CROSUtils.getParamValue(tParams, "defaultSummaryReportingPeriod", "" + 3600 * 1000 * 12), false);
                        }
                        if (tParams.containsKey("defaultReportingCOS")) {
                            ros.getCustomer(theUser.getCustomerID()).addSettingSingle("defaultReportingCOS", CROSUtils.getParamValue(tParams, "defaultReportingCOS", "COS"), false);
                        }
                        if (tParams.containsKey("defaultReportingForensics")) {
                            ros.getCustomer(theUser.getCustomerID()).addSettingSingle("defaultReportingForensics", CROSUtils.getParamValue(tParams, "defaultReportingForensics", "Application Flows"), false);
                        }
                        if (tParams.containsKey("showCumulativeStackedValue")) {
                            ros.getCustomer(theUser.getCustomerID()).addSettingSingle("showCumulativeStackedValue", CROSUtils.getParamValue(tParams, "showCumulativeStackedValue", "true"), false);
                        }
                        if (tParams.containsKey("showCumulativeStacked")) {
                            ros.getCustomer(theUser.getCustomerID()).addSettingSingle("showCumulativeStacked", CROSUtils.getParamValue(tParams, "showCumulativeStacked", "true"), false);
                        }
                        if (tParams.containsKey("lineSeriesSettings")) {
                            ros.getCustomer(theUser.getCustomerID()).addSettingSingle("lineSeriesSettings", CROSUtils.getParamValue(tParams, "lineSeriesSettings", "barSeriesDisplayOptions"), false);
                        }
                        if (tParams.containsKey("lineSeriesSettingsCustom")) {
                            ros.getCustomer(theUser.getCustomerID()).addSettingSingle("lineSeriesSettingsCustom", CROSUtils.getParamValue(tParams, "lineSeriesSettingsCustom", "(stack: true,bars:{show: true,lineWidth: 1,fill: 1})"), false);
                        }
                        if (tParams.containsKey("pdfPageOrientation")) {
                            ros.getCustomer(theUser.getCustomerID()).addSettingSingle("pdfPageOrientation", CROSUtils.getParamValue(tParams, "pdfPageOrientation", "l"), false);
                        }
                        if (tParams.containsKey("pdfPageUnit")) {
                            ros.getCustomer(theUser.getCustomerID()).addSettingSingle("pdfPageUnit", CROSUtils.getParamValue(tParams, "pdfPageUnit", "pt"), false);
                        }
                        if (tParams.containsKey("pdfPageFormat")) {
                            ros.getCustomer(theUser.getCustomerID()).addSettingSingle("pdfPageFormat", CROSUtils.getParamValue(tParams, "pdfPageFormat", "a4"), false);
                        }
                        if (tParams.containsKey("pdfPageFontsize")) {
                            ros.getCustomer(theUser.getCustomerID()).addSettingSingle("pdfPageFontsize", CROSUtils.getParamValue(tParams, "pdfPageFontsize", "18"), false);
                        }
                    } else if (action.equals("Save Forensics Report")) {
                        ros.getCustomer(theUser.getCustomerID()).addForensicsReports(tParams);
                    } else if (action.equals("Save DSCP Names")) {
                        // Every parameter named dscp_<n> is saved under that key and put into
                        // dscpNames under n. For dscp_46 with no value, the text is DSCP:46. A key
                        // like dscp_x fails parseInt, is logged, and the loop goes on.
                        for (String s : (String[]) tParams.keySet().toArray(new String[0])) {
                            if (s.startsWith("dscp_")) {
                                try {
                                    int k = Integer.parseInt(s.replace("dscp_", ""));
                                    String v = CROSUtils.getParamValue(tParams, s, "DSCP:" + k);
                                    ros.getCustomer(theUser.getCustomerID()).addSettingSingle(s, v, false);
                                    ros.getCustomer(theUser.getCustomerID()).dscpNames.put(k, v);
                                } catch (Exception e) {
                                    log.warn(e, e.fillInStackTrace());
                                }
                            }
                        }
                    } else if (action.equals("Save New DSCP Name") && tParams.containsKey("dscpname") && tParams.containsKey("dscpnumber")) {
                        try {
                            int k = CROSUtils.getParamValueInt(tParams, "dscpnumber", -1);
                            String v = CROSUtils.getParamValue(tParams, "dscpname", "DSCP:" + k);
                            ros.getCustomer(theUser.getCustomerID()).addSettingSingle("dscp_" + k, v, false);
                            ros.getCustomer(theUser.getCustomerID()).dscpNames.put(k, v);
                        } catch (Exception e) {
                            log.warn(e, e.fillInStackTrace());
                        }

                    } else if (action.equals("Clone Forensics Report")) {
                        ros.getCustomer(theUser.getCustomerID()).addForensicsReports(tParams);
                    } else if (action.equals("Remove Forensics Report")) {
                        ros.getCustomer(theUser.getCustomerID()).removeForensicsReports(tParams);
                    }
                }

                // Not tied to any action. Whenever autosubscribeblacklist is sent by a user with
                // the role, it is saved, callHome runs, and a screen message reports the new
                // state. Only the exact text "false" counts as disabled.
                if (tParams.containsKey("autosubscribeblacklist") && theUser.hasRole("Settings, Black/White Lists")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Black/White Lists", action, paramsRequest.toString());
                    ros.getCustomer(theUser.getCustomerID()).addSettingSingle("autosubscribeblacklist", CROSUtils.getParamValue(tParams, "autosubscribeblacklist", "false"), false);
                    ros.databaseManager.callHome();
                    if (CROSUtils.getParamValue(tParams, "autosubscribeblacklist", "false").equals("false")) {
                        theUser.addScreenMessage(new CScreenMessage("Auto-subscribe disabled.", 0));
                    } else {
                        theUser.addScreenMessage(new CScreenMessage("Auto-subscribe enabled: new lists will be used automatically from next call home (< 1 minute).", 0));
                    }
                }
                // Also not tied to an action, and it runs unless a branch above returned. Each
                // global key present in the request is saved for the caller's customer, with one
                // audit row per key that uses the key name as its action. Sending three keys
                // writes three audit rows.
                if (theUser.hasRole("Settings, Global")) {

                    if (tParams.containsKey("maxAllowedSeenIPs")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "maxAllowedSeenIPs", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("maxAllowedSeenIPs", CROSUtils.getParamValue(tParams, "maxAllowedSeenIPs", "300000"), false);
                    }
                    if (tParams.containsKey("tcptestporttimeout")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "tcptestporttimeout", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("tcptestporttimeout", CROSUtils.getParamValue(tParams, "tcptestporttimeout", "200"), false);
                    }
                    if (tParams.containsKey("tcptestports")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "tcptestports", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("tcptestports", CROSUtils.getParamValue(tParams, "tcptestports", "22,23,80,443"), false);
                    }
                    if (tParams.containsKey("capacitysthresholds")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "capacitysthresholds", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("capacitysthresholds", CROSUtils.getParamValue(tParams, "capacitysthresholds", "30,60,80"), false);
                    }
                    if (tParams.containsKey("devicethreads")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "devicethreads", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("devicethreads", CROSUtils.getParamValue(tParams, "devicethreads", "10"), false);
                    }
                    if (tParams.containsKey("snmpinterfacelimit")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "snmpinterfacelimit", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("snmpinterfacelimit", CROSUtils.getParamValue(tParams, "snmpinterfacelimit", "100"), false);
                    }
                    if (tParams.containsKey("snmpinterfaceperiod")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "snmpinterfaceperiod", paramsRequest.toString());
                        // The fallback is 5 * 60 * 1000 = 300000 ms, five minutes.
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("snmpinterfaceperiod", CROSUtils.getParamValue(tParams, "snmpinterfaceperiod", "" + 5 * 60 * 1000), false);
                    }
                    if (tParams.containsKey("tcptestportthreads")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "tcptestportthreads", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("tcptestportthreads", CROSUtils.getParamValue(tParams, "tcptestportthreads", "4"), false);
                    }


                    if (tParams.containsKey("ipAddressThreshold")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "ipAddressThreshold", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("ipAddressThreshold", CROSUtils.getParamValue(tParams, "ipAddressThreshold", "10"), false);
                    }

                    if (tParams.containsKey("portCountThreshold")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "portCountThreshold", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("portCountThreshold", CROSUtils.getParamValue(tParams, "portCountThreshold", "5"), false);
                    }

                    if (tParams.containsKey("threadsPerReceiver")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "threadsPerReceiver", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("threadsPerReceiver", CROSUtils.getParamValue(tParams, "threadsPerReceiver", "5"), false);

                    }
                    if (tParams.containsKey("threadsSyslogPerReceiver")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "threadsSyslogPerReceiver", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("threadsSyslogPerReceiver", CROSUtils.getParamValue(tParams, "threadsSyslogPerReceiver", "3"), false);

                    }
                    if (tParams.containsKey("tcptestdevicethreads")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "tcptestdevicethreads", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("tcptestdevicethreads", CROSUtils.getParamValue(tParams, "tcptestdevicethreads", "4"), false);

                    }
                    if (tParams.containsKey("serverName")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "serverName", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("serverName", CROSUtils.getParamValue(tParams, "serverName", ""), false);
                    }
                    if (tParams.containsKey("timezone")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "timezone", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("timezone", CROSUtils.getParamValue(tParams, "timezone", ""), false);
                    }
                    if (tParams.containsKey("timeformat")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "timeformat", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("timeformat", CROSUtils.getParamValue(tParams, "timeformat", ""), false);
                    }
                    if (tParams.containsKey("systemtheme")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "systemtheme", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("systemtheme", CROSUtils.getParamValue(tParams, "systemtheme", "light-theme"), false);
                    }
                    if (tParams.containsKey("websessionTimeout")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "websessionTimeout", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("websessionTimeout", CROSUtils.getParamValue(tParams, "websessionTimeout", ""), false);
                    }
                    if (tParams.containsKey("allowExternalWebCalls")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "allowExternalWebCalls", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("allowExternalWebCalls", CROSUtils.getParamValue(tParams, "allowExternalWebCalls", ""), false);
                    }
                    if (tParams.containsKey("compressionLevel")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "compressionLevel", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("compressionLevel", CROSUtils.getParamValue(tParams, "compressionLevel", "1"), false);
                    }


                    if (tParams.containsKey("serverRole")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "serverRole", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("serverRole", CROSUtils.getParamValue(tParams, "serverRole", ""), false);
                    }
                    if (tParams.containsKey("ipOnlogIn")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "ipOnlogIn", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("ipOnlogIn", CROSUtils.getParamValue(tParams, "ipOnlogIn", ""), false);
                    }
                    if (tParams.containsKey("fprClients")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "fprClients", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("fprClients", CROSUtils.getParamValue(tParams, "fprClients", "400"), false);
                    }
                    if (tParams.containsKey("duplicateCacheSize")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "duplicateCacheSize", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("duplicateCacheSize", CROSUtils.getParamValue(tParams, "duplicateCacheSize", "150"), false);
                    }
                    if (tParams.containsKey("duplicateIgnoreSummaries")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "duplicateIgnoreSummaries", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("duplicateIgnoreSummaries", CROSUtils.getParamValue(tParams, "duplicateIgnoreSummaries", "true"), false);
                    }
                    if (tParams.containsKey("serverDiscoveryConfigured")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "serverDiscoveryConfigured", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("serverDiscoveryConfigured", CROSUtils.getParamValue(tParams, "serverDiscoveryConfigured", "true"), false);
                    }
                    if (tParams.containsKey("serverDiscoveryServers")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "serverDiscoveryServers", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("serverDiscoveryServers", CROSUtils.getParamValue(tParams, "serverDiscoveryServers", "100"), false);
                    }
                    if (tParams.containsKey("snmpTimeout")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "snmpTimeout", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("snmpTimeout", CROSUtils.getParamValue(tParams, "snmpTimeout", "2000"), false);
                    }
                    if (tParams.containsKey("allowPostFlowValues")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "allowPostFlowValues", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("allowPostFlowValues", CROSUtils.getParamValue(tParams, "allowPostFlowValues", "0"), false);
                    }
                    if (tParams.containsKey("populateAppIDFromFWEvent")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "populateAppIDFromFWEvent", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("populateAppIDFromFWEvent", CROSUtils.getParamValue(tParams, "populateAppIDFromFWEvent", "0"), false);
                    }
                    if (tParams.containsKey("duplicateStoreForensics")) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", "duplicateStoreForensics", paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("duplicateStoreForensics", CROSUtils.getParamValue(tParams, "duplicateStoreForensics", "true"), false);
                    }
                }


                // Runs the hourly job at once, using the value getModTime derives from the current
                // time with a period of 3600000 ms. The same value is passed as both arguments.
                if (action.equals("doDeviceHourly") && theUser.hasRole("Settings, Devices")) {
                    long t = CROSUtils.getModTime(System.currentTimeMillis(), 60 * 60 * 1000 * 1);
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());

                    ros.getCustomer(theUser.getCustomerID()).doHourly(t, t);
                } else if (action.equals("emptydnscache") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());

                    ros.getCustomer(theUser.getCustomerID()).emptyDNSCache();
                } else if (action.equals("emptyflowtotals") && theUser.hasRole("Settings, Global")) {
                    log.warn("emptyflowtotals");
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());

                    ros.getCustomer(theUser.getCustomerID()).emptyFlowTotals();
                } else if (action.equals("reloadpens") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());

                    // penmanager is a static field of ROS; it is reloaded from this ros instance.
                    ROS.penmanager.load(ros);

                } else if (action.equals("removecustomersettings") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());

                    ros.getCustomer(theUser.getCustomerID()).removeSetting(CROSUtils.getParamValue(tParams, "settingname", ""), CROSUtils.getParamValueInt(tParams, "settingid", -1), false);
                } else if (action.equals("Update Interface List") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    // With tgid, a whole traffic group is added to list interfaceList; otherwise
                    // the tgdevices text is added. 9999999 is the fallback id when interfaceList
                    // cannot be read.
                    if (tParams.containsKey("tgid")) {
                        ros.getCustomer(theUser.getCustomerID()).updateInterfaceListAddSite(CROSUtils.getParamValueInt(tParams, "interfaceList", 9999999), CROSUtils.getParamValueInt(tParams, "tgid", 9999999), false);
                    } else {
                        ros.getCustomer(theUser.getCustomerID()).updateInterfaceListAdd(CROSUtils.getParamValueInt(tParams, "interfaceList", 9999999), CROSUtils.getParamValue(tParams, "tgdevices", ""), false);
                    }
                } else if (action.equals("Remove From Interface List") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    // tgdevices is checked before tgid. With neither, only the audit row is
                    // written. tgid is passed here as text, unlike in the add branch.
                    if (tParams.containsKey("tgdevices")) {
                        ros.getCustomer(theUser.getCustomerID()).updateInterfaceListRemove(CROSUtils.getParamValueInt(tParams, "interfaceList", 9999999), CROSUtils.getParamValue(tParams, "tgdevices", ""), false);
                    } else if (tParams.containsKey("tgid")) {
                        ros.getCustomer(theUser.getCustomerID()).updateInterfaceListRemoveSite(CROSUtils.getParamValueInt(tParams, "interfaceList", 9999999), CROSUtils.getParamValue(tParams, "tgid", ""), false);
                    }

                } else if (action.equals("saveStdApplicationName") && theUser.hasRole("Settings, Profiling")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    ros.getCustomer(theUser.getCustomerID()).saveStdApplicationName(CROSUtils.getParamValueInt(tParams, "stdApplicationID", 0), CROSUtils.getParamValue(tParams, "stdApplicationName", ""));
                } else if (action.equals("Add Interface Filter") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    ros.getCustomer(theUser.getCustomerID()).addInterfaceList(CROSUtils.getParamValue(tParams, "display", "New List"), theUser);
                } else if (action.equals("Remove Interface Filter") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    ros.getCustomer(theUser.getCustomerID()).removeInterfaceList(CROSUtils.getParamValueInt(tParams, "interfaceList", 99999999));
                } else if (action.equals("Remove Std Application") && theUser.hasRole("Settings, Profiling")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    ros.getCustomer(theUser.getCustomerID()).removeStdApplicationName(CROSUtils.getParamValueInt(tParams, "stdApplicationID", 0));
                } else if (action.equals("addStdApplicationName") && theUser.hasRole("Settings, Profiling")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    ros.getCustomer(theUser.getCustomerID()).addStdApplicationName(CROSUtils.getParamValueInt(tParams, "stdApplicationProtocol", -1), CROSUtils.getParamValueInt(tParams, "stdApplicationPort", -1), CROSUtils.getParamValue(tParams, "stdApplicationName", ""));


                } else if (action.equals("addProfileObject") && theUser.hasRole("Settings, Profiling")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    // The raw table goes to the customer object, which builds the profile object
                    // from it.
                    ros.getCustomer(theUser.getCustomerID()).addProfileObject(theUser, tParams);
                } else if (action.equals("removeProfileObject") && theUser.hasRole("Settings, Profiling")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    ros.getCustomer(theUser.getCustomerID()).removeProfileObject(theUser, tParams);
                } else if (action.equals("addDefinedApplication") && theUser.hasRole("Settings, Profiling")) {
                    // definedApplicationFlowObject must be present and read as something other
                    // than -1. Otherwise the user sees a screen message and no audit row is
                    // written.
                    if (tParams.containsKey("definedApplicationName") && tParams.containsKey("definedApplicationDescr") && tParams.containsKey("definedApplicationFlowObject")
                            && CROSUtils.getParamValueInt(tParams, "definedApplicationFlowObject", -1) != -1) {
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                        ros.getCustomer(theUser.getCustomerID()).addDefinedApplication(theUser, tParams);
                    } else {
                        theUser.addScreenMessage(new CScreenMessage("All fields must be populated", 0));
                    }
                } else if (action.equals("Kill Query") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    // processid falls back to -1 when it cannot be read.
                    ros.databaseManager.killQuery(CROSUtils.getParamValueLong(tParams, "processid", -1));

                } else if (action.equals("savePortNew") && theUser.hasRole("Settings, Receivers")) {
                    {

                        boolean first = true;
                        String settings = "{";
                        if (CROSUtils.getParamValue(tParams, "sourcemask", "").length() > 0) {
                            settings += "'sourcemask':'" + CROSUtils.getParamValue(tParams, "sourcemask", "") + "'";
                            first = false;
                        }
                        if (CROSUtils.getParamValue(tParams, "type", "").equals("Netflow TCP")) {
                            if (CROSUtils.getParamValue(tParams, "receiverip", "").length() > 0) {
                                // first turns false once an entry is written, so a comma goes in
                                // only between two entries.
                                if (!first)
                                    settings += ",";
                                settings += "'receiverip':'" + CROSUtils.getParamValue(tParams, "receiverip", "") + "'";
                                first = false;
                            }
                        }
                        settings += "}";
                        ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Receivers", action, paramsRequest.toString());
                        // type decides whether receiverip is included, but porttype is what
                        // addPortSettings receives.
                        ros.addPortSettings(CROSUtils.getParamValue(tParams, "port", ""),
                                CROSUtils.getParamValue(tParams, "porttype", ""),
                                settings,
                                theUser.customerid, theUser, false);
                    }
                } else if (action.equals("Add Profiler") && theUser.hasRole("Settings, Profiling")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    // A failure in addProfiler is shown to the user as a screen message with the
                    // exception text, and the request carries on.
                    try {
                        ros.getCustomer(theUser.getCustomerID()).addProfiler(tParams);
                    } catch (Exception e) {
                        log.warn(e, e.fillInStackTrace());
                        theUser.addScreenMessage(new CScreenMessage("Please Ensure Both Entry and Allowed Objecs Are Selected<br>:" + e.getMessage(), 2));
                    }
                } else if (action.equals("Remove Port") && theUser.hasRole("Settings, Receivers")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Receivers", action, paramsRequest.toString());
                    // Remove, stop and start all identify a receiver by port and porttype and pass
                    // the user along.
                    ros.removePortSettings(CROSUtils.getParamValue(tParams, "port", ""),
                            CROSUtils.getParamValue(tParams, "porttype", ""),
                            theUser, false);
                } else if (action.equals("Stop Port") && theUser.hasRole("Settings, Receivers")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Receivers", action, paramsRequest.toString());
                    ros.stopPort(CROSUtils.getParamValue(tParams, "port", ""),
                            CROSUtils.getParamValue(tParams, "porttype", ""),
                            theUser, false);
                } else if (action.equals("Start Port") && theUser.hasRole("Settings, Receivers")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Receivers", action, paramsRequest.toString());
                    ros.startPort(CROSUtils.getParamValue(tParams, "port", ""),
                            CROSUtils.getParamValue(tParams, "porttype", ""),
                            theUser, false);

                } else if (action.equals("Save Profiler") && theUser.hasRole("Settings, Profiling")) {
                    // Calls the same addProfiler as Add Profiler, with the same error handling.
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    try {
                        ros.getCustomer(theUser.getCustomerID()).addProfiler(tParams);
                    } catch (Exception e) {
                        log.warn(e, e.fillInStackTrace());
                        theUser.addScreenMessage(new CScreenMessage("Please Ensure Both Entry and Allowed Objecs Are Selected<br>:" + e.getMessage(), 2));
                    }

                } else if (action.equals("Remove Profiler") && theUser.hasRole("Settings, Profiling")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    ros.getCustomer(theUser.getCustomerID()).removeProfiler(tParams);
                } else if (action.equals("Clear Exceptions") && theUser.hasRole("Settings, Profiling")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    ros.getCustomer(theUser.getCustomerID()).clearExceptions(tParams);
                } else if (action.equals("Raise Profiler Order") && theUser.hasRole("Settings, Profiling") && tParams.containsKey("profilerid")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    ros.getCustomer(theUser.getCustomerID()).raiseProfile(CROSUtils.getParamValueInt(tParams, "profilerid", 0));
                } else if (action.equals("Lower Profiler Order") && theUser.hasRole("Settings, Profiling") && tParams.containsKey("profilerid")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    ros.getCustomer(theUser.getCustomerID()).lowerProfile(CROSUtils.getParamValueInt(tParams, "profilerid", 0));

                } else if (action.equals("Raise Profiler Order To Top") && theUser.hasRole("Settings, Profiling") && tParams.containsKey("profilerid")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    ros.getCustomer(theUser.getCustomerID()).raiseProfileToTop(CROSUtils.getParamValueInt(tParams, "profilerid", 0));
                } else if (action.equals("Lower Profiler Order To Bottom") && theUser.hasRole("Settings, Profiling") && tParams.containsKey("profilerid")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    ros.getCustomer(theUser.getCustomerID()).lowerProfileToBottom(CROSUtils.getParamValueInt(tParams, "profilerid", 0));
                } else if (action.equals("removeDefinedApplication") && theUser.hasRole("Settings, Profiling")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    ros.getCustomer(theUser.getCustomerID()).removeDefinedApplication(theUser, tParams);
                } else if (action.equals("Add Portal User") && tParams.containsKey("ipregex") && tParams.containsKey("userregex") && theUser.hasRole("Settings, Users")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    log.debug(theUser + " adding portal user " + CROSUtils.getParamValue(tParams, "ipregex", "") + " " + CROSUtils.getParamValue(tParams, "userregex", ""));
                    // Both regexes are stored as text; nothing here checks that they compile.
                    ros.databaseManager.addPortalUser(CROSUtils.getParamValue(tParams, "ipregex", ""), CROSUtils.getParamValue(tParams, "userregex", ""));
                } else if (action.equals("Remove Portal User") && tParams.containsKey("id") && theUser.hasRole("Settings, Users")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    log.debug(theUser + " removing portal user " + CROSUtils.getParamValue(tParams, "id", ""));
                    ros.databaseManager.removePortalUser(CROSUtils.getParamValueInt(tParams, "id", -1), theUser);
                } else if (action.equals("addEventRunnerScript") && theUser.hasRole("Settings, Event Scripts")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Event Scripts", action, paramsRequest.toString());
                    // The event script actions all pass the parameter table and the user to
                    // ROS.customerData; they differ only in the method called.
                    ROS.customerData.addEventRunnerScript(tParams, theUser);
                } else if (action.equals("Add Network Audit") && theUser.hasRole("Settings, Event Scripts")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Event Scripts", action, paramsRequest.toString());
                    // Network audits go to auditManager, not customerData.
                    ros.auditManager.addAuditScript(tParams, theUser);
                } else if (action.equals("removeEventRunnerScript") && theUser.hasRole("Settings, Event Scripts")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Event Scripts", action, paramsRequest.toString());
                    ROS.customerData.removeEventRunnerScript(tParams, theUser);
                } else if (action.equals("clearEventRunnerScript") && theUser.hasRole("Settings, Event Scripts")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Event Scripts", action, paramsRequest.toString());
                    ROS.customerData.clearEventRunnerScript(tParams, theUser);
                } else if (action.equals("runEventRunnerScript") && theUser.hasRole("Settings, Event Scripts")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Event Scripts", action, paramsRequest.toString());
                    ROS.customerData.runEventRunnerScript(tParams, theUser);
                } else if (action.equals("pauseEventScript") && theUser.hasRole("Settings, Event Scripts")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Event Scripts", action, paramsRequest.toString());
                    ROS.customerData.pauseEventRunnerScript(tParams, theUser);
                } else if (action.equals("unPauseEventScript") && theUser.hasRole("Settings, Event Scripts")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Event Scripts", action, paramsRequest.toString());
                    ROS.customerData.unPauseEventRunnerScript(tParams, theUser);
                } else if (action.equals("stopEventRunnerScript") && theUser.hasRole("Settings, Event Scripts")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Event Scripts", action, paramsRequest.toString());
                    ROS.customerData.stopEventRunnerScript(tParams, theUser);
                } else if (action.equals("addcategory") && theUser.hasRole("Settings, Attributes")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Attributes", action, paramsRequest.toString());
                    ROS.customerData.addCategory(tParams, theUser);

                } else if (action.equals("Save Storage Settings") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    ROS.customerData.saveStorageSettings(tParams, theUser);
                    // The last-check field is zeroed right after the storage settings are saved,
                    // and checkFreeSpace runs next.
                    ros.databaseManager.deviceDiskSpaceDurationMaxLastCheck = 0;
                    ros.databaseManager.checkFreeSpace();

                } else if (action.toLowerCase().equals("save mail settings") && theUser.hasRole("Settings, Global")) {
                    log.debug("Save Mail Settings");
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    ROS.customerData.saveMailSettings(tParams, theUser);
                } else if (action.toLowerCase().equals("test mail settings") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    ROS.customerData.testMailSettings(out, tParams, theUser);
                } else if (action.equals("Save Proxy Settings") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    ROS.customerData.saveProxySettings(tParams, theUser);
                } else if (action.equals("Save Kinetica Settings") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    ROS.customerData.saveKineticaSettings(tParams, theUser);
                } else if (action.equals("Stop Kinetica integration") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    // Kinetica start and stop are static calls on CKineticaTarget and take no
                    // parameters.
                    CKineticaTarget.stop();
                } else if (action.equals("Start Kinetica integration") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    CKineticaTarget.start();
                } else if (action.equals("Save Kafka Settings") && theUser.hasRole("Settings, Global")) {
                    // Kafka settings are saved by customerData first. The PTC values that were
                    // sent are stored next, and startKafka is called last, after all of them are
                    // in place.
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    ROS.customerData.saveKafkaSettings(tParams, theUser);
                    if (tParams.containsKey("PTCExpireDuration")) {
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("PTCExpireDuration", CROSUtils.getParamValue(tParams, "PTCExpireDuration", "30000"), false);
                    }
                    if (tParams.containsKey("PTCCacheSize")) {
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("PTCCacheSize", CROSUtils.getParamValue(tParams, "PTCCacheSize", "5000"), false);
                    }
                    if (tParams.containsKey("PTCSendCacheSize")) {
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("PTCSendCacheSize", CROSUtils.getParamValue(tParams, "PTCSendCacheSize", "1000000"), false);
                    }
                    ROS.customerData.startKafka();
                } else if (action.equals("Add AWS Setting") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    // The AWS connection is recorded with the current time and the caller's email;
                    // the trailing false is passed as given. Removal below is keyed by the access
                    // key alone.
                    ros.awsmanager.addAWSConnection(CROSUtils.getParamValue(tParams, "awsAccessName", ""), CROSUtils.getParamValue(tParams, "awsAccessKey", ""), CROSUtils.getParamValue(tParams, "awsAccessSecret", ""), CROSUtils.getParamValue(tParams, "awsRegion", ""), System.currentTimeMillis(), theUser.email, false);
                } else if (action.equals("Remove AWS API") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    ros.awsmanager.removeAWSConnection(CROSUtils.getParamValue(tParams, "awsAccessKey", ""));
                } else if (action.equals("Save ZeroMQ Settings") && theUser.hasRole("Settings, Global")) {
                    // Same order as Kafka: save through customerData, store the values that were
                    // sent, then startZeroMQ.
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    ROS.customerData.saveZEROSettings(tParams, theUser);
                    if (tParams.containsKey("ZEROMQExpireDuration")) {
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("ZEROMQExpireDuration", CROSUtils.getParamValue(tParams, "ZEROMQExpireDuration", "60000"), false);
                    }
                    if (tParams.containsKey("ZEROMQWindowAllowedDuration")) {
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("ZEROMQWindowAllowedDuration", CROSUtils.getParamValue(tParams, "ZEROMQWindowAllowedDuration", "240000"), false);
                    }
                    if (tParams.containsKey("flowGracePeriod")) {
                        // The fallback 60 * 1000 * 2 is 120000 ms, two minutes. The expire-message
                        // fallbacks below come from the current ros and ROS fields.
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("flowGracePeriod", CROSUtils.getParamValue(tParams, "flowGracePeriod", "" + 60 * 1000 * 2), false);
                    }
                    if (tParams.containsKey("ZEROMQCacheSize")) {
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("ZEROMQCacheSize", CROSUtils.getParamValue(tParams, "ZEROMQCacheSize", "5000"), false);
                    }
                    if (tParams.containsKey("ZEROMQExpireMessageFlows")) {
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("ZEROMQExpireMessageFlows", CROSUtils.getParamValue(tParams, "ZEROMQExpireMessageFlows", "" + ros.ZEROMQExpireMessageFlows), false);
                    }
                    if (tParams.containsKey("ZEROMQExpireMessageDuration")) {
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("ZEROMQExpireMessageDuration", CROSUtils.getParamValue(tParams, "ZEROMQExpireMessageDuration", "" + ROS.ZEROMQExpireMessageDuration), false);
                    }
                    if (tParams.containsKey("ZEROMQExpireMessageLocation")) {
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("ZEROMQExpireMessageLocation", CROSUtils.getParamValue(tParams, "ZEROMQExpireMessageLocation", "" + ros.ZEROMQExpireMessageLocation), false);
                    }
                    if (tParams.containsKey("ZEROMQExpireMessagePeriod")) {
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("ZEROMQExpireMessagePeriod", CROSUtils.getParamValue(tParams, "ZEROMQExpireMessagePeriod", "" + ROS.ZEROMQExpireMessagePeriod), false);
                    }
                    ROS.customerData.startZeroMQ();
                } else if (action.equals("Save Syslog Settings") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    ROS.customerData.saveSyslogSettings(tParams, theUser);
                    if (tParams.containsKey("syslogExpireDuration")) {
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("syslogExpireDuration", CROSUtils.getParamValue(tParams, "syslogExpireDuration", "30000"), false);
                    }
                    if (tParams.containsKey("syslog_forensics_storage")) {
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("syslog_forensics_storage", CROSUtils.getParamValue(tParams, "syslog_forensics_storage", "10000"), false);
                        // The forensics storage size and the JSON switch are also written into the
                        // running forensics server, when one exists, before startSyslog is called.
                        if (ROS.syslogForensicsServer != null) {
                            ROS.syslogForensicsServer.myvector.allowedSavedTableSize = CROSUtils.getParamValueInt(tParams, "syslog_forensics_storage", 10000);
                        }
                    }
                    if (tParams.containsKey("syslog_forensics_JSON")) {
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("syslog_forensics_JSON", CROSUtils.getParamValue(tParams, "syslog_forensics_JSON", "false"), false);
                        if (ROS.syslogForensicsServer != null) {
                            ROS.syslogForensicsServer.doJSON = CROSUtils.getTruth(CROSUtils.getParamValue(tParams, "syslog_forensics_JSON", "false"));
                        }
                    }
                    if (tParams.containsKey("syslogCacheSize")) {
                        ros.getCustomer(theUser.getCustomerID()).addSettingSingle("syslogCacheSize", CROSUtils.getParamValue(tParams, "syslogCacheSize", "5000"), false);
                    }
                    ROS.customerData.startSyslog();
                } else if (action.equals("Test Proxy Settings") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    ROS.customerData.testProxySettings(out, tParams, theUser);
                } else if (action.equalsIgnoreCase("Save Log Settings") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    ROS.customerData.saveLogSettings(out, tParams, theUser);
                } else if (action.equalsIgnoreCase("clearDeviceStats") && theUser.hasRole("Settings, Global")) {
                    // Clears the timed statistics without writing an audit row.
                    ROS.customerData.clearTimedStats();
                } else if (action.equalsIgnoreCase("Remove Certificate Alias") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    ROS.customerData.removeCertificateAlias(out, tParams, theUser);
                } else if (action.equals("Update Permissions") && theUser.hasRole("Settings, Users") && tParams.containsKey("permissions") && tParams.containsKey("email")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    log.warn(theUser + " Update Permissions");
                    ros.databaseManager.updatePermissions(CROSUtils.getParamValue(tParams, "email", ""), CROSUtils.getParamValue(tParams, "permissions", ""));
                } else if (action.equals("Save Username") && theUser.hasRole("Settings, Users") && tParams.containsKey("display") && tParams.containsKey("email") && CROSUtils.getParamValue(tParams, "email", "").length() > 0) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    ros.databaseManager.updateUserName(CROSUtils.getParamValue(tParams, "email", ""), CROSUtils.getParamValue(tParams, "display", ""));
                } else if (action.equals("Update User Theme") && theUser.hasRole("Settings, Users") && tParams.containsKey("theme") && tParams.containsKey("email")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    ros.databaseManager.updateUserTheme(CROSUtils.getParamValue(tParams, "email", ""), CROSUtils.getParamValue(tParams, "theme", ""));
                } else if (action.equals("Add Multi Server Backend") && theUser.hasRole("Settings, MultiServer")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, MultiServer", action, paramsRequest.toString());
                    // Java evaluates the default id from getNewUniqueID before the call, even when
                    // id is sent. The trailing true is passed as given.
                    ros.databaseManager.addMultiServerBackend(
                            CROSUtils.getParamValueInt(tParams, "id", ros.databaseManager.getNewUniqueID()),
                            CROSUtils.getParamValue(tParams, "host", ""),
                            CROSUtils.getParamValue(tParams, "port", ""),
                            CROSUtils.getParamValue(tParams, "dbname", ""),
                            CROSUtils.getParamValue(tParams, "username", ""),
                            CROSUtils.getParamValue(tParams, "password", ""),
                            System.currentTimeMillis(),
                            theUser.email,
                            true
                    );
                } else if (action.equals("Remove Multi Server Backend") && theUser.hasRole("Settings, MultiServer")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, MultiServer", action, paramsRequest.toString());
                    // The backend id falls back to 1 when it cannot be read.
                    ros.databaseManager.removeMultiServerBackend(CROSUtils.getParamValueInt(tParams, "id", 1));
                } else if (action.equals("Update User Report") && theUser.hasRole("Settings, Users") && tParams.containsKey("defaultreport") && tParams.containsKey("email")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    ros.databaseManager.updateUserReport(CROSUtils.getParamValue(tParams, "email", ""), CROSUtils.getParamValue(tParams, "defaultreport", ""));
                } else if (action.equals("Update Group Settings") && theUser.hasRole("Settings, Users") && tParams.containsKey("ldapgroup")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Users", action, paramsRequest.toString());
                    // Group settings receive the whole parameter table for the named LDAP group.
                    ros.databaseManager.updateGroupSettings(CROSUtils.getParamValue(tParams, "ldapgroup", ""), tParams);
                } else if (action.equals("Syslog Remove Exception") && theUser.hasRole("Settings, Syslog Parsers")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Syslog Parsers", action, paramsRequest.toString());
                    // The syslog parser actions all pass out, the table and the user to
                    // ROS.customerData, so each can print its own result.
                    ROS.customerData.syslogRemoveExcpetion(out, tParams, theUser);
                } else if (action.equals("Syslog Remove All Exceptions") && theUser.hasRole("Settings, Syslog Parsers")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Syslog Parsers", action, paramsRequest.toString());
                    ROS.customerData.syslogRemoveAllExcpetion(out, tParams, theUser);
                } else if (action.equals("Syslog Save Pattern") && theUser.hasRole("Settings, Syslog Parsers")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Syslog Parsers", action, paramsRequest.toString());
                    ROS.customerData.syslogSavePattern(out, tParams, theUser);
                } else if (action.equals("addSQLReport") && theUser.hasRole("Settings, Reporting")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Reporting", action, paramsRequest.toString());
                    // The query text is stored as sent, with the current time as created and the
                    // caller's email as userid.
                    ros.databaseManager.executePrepared("insert into sqlreports(created,userid,name,query) values (?,?,?,?);", new Object[]{System.currentTimeMillis(), theUser.email, CROSUtils.getParamValue(tParams, "sqlreportname", ""), CROSUtils.getParamValue(tParams, "newquery", "")});
                } else if (action.equals("Add Report Link") && theUser.hasRole("Settings, Reporting")) {
                    // No audit row is written for report links or a new interface alarm profile.
                    // popout is on only for the exact text "true".
                    ros.databaseManager.addReportlink(CROSUtils.getParamValue(tParams, "url", ""), CROSUtils.getParamValue(tParams, "display", ""), CROSUtils.getParamValue(tParams, "popout", "false").equals("true"));
                } else if (action.equals("Add Interface Alarm Profile") && theUser.hasRole("Settings, Alerting")) {
                    ros.addInterfaceAlarmProfile(CROSUtils.getParamValue(tParams, "name", ""));
                } else if (action.equals("Remove Report Link") && theUser.hasRole("Settings, Reporting")) {
                    ros.databaseManager.removeReportlink(CROSUtils.getParamValue(tParams, "url", ""));
                } else if (action.equals("saveSQLReport") && theUser.hasRole("Settings, Reporting")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Reporting", action, paramsRequest.toString());
                    // Saving rewrites created and userid along with name and query, so the last
                    // editor's email becomes userid.
                    ros.databaseManager.executePrepared("update sqlreports set created=?,userid=?,name=?,query=? where id=?;", new Object[]{System.currentTimeMillis(), theUser.email, CROSUtils.getParamValue(tParams, "sqlreportname", ""), CROSUtils.getParamValue(tParams, "editquery", ""), CROSUtils.getParamValueInt(tParams, "sqlreportid", -1)});
                } else if (action.equals("removeSQLReport") && theUser.hasRole("Settings, Reporting")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Reporting", action, paramsRequest.toString());
                    ros.databaseManager.executePrepared("delete from sqlreports where id=?", new Object[]{CROSUtils.getParamValueInt(tParams, "sqlreportid", -1)});

                } else if (action.equals("New Pattern From Exceptions") && theUser.hasRole("Settings, Syslog Parsers")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Syslog Parsers", action, paramsRequest.toString());
                    ROS.customerData.syslogNewPatternFromExcpetion(out, tParams, theUser);
                } else if (action.equals("Add Default Syslog Parser") && theUser.hasRole("Settings, Syslog Parsers")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Syslog Parsers", action, paramsRequest.toString());
                    ROS.customerData.addDefaultSyslogParser(out, tParams, theUser);
                } else if (action.equals("Promote Default Syslog Parser") && theUser.hasRole("Settings, Syslog Parsers")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Syslog Parsers", action, paramsRequest.toString());
                    ROS.customerData.promoteDefaultSyslogParser(out, tParams, theUser);
                } else if (action.equals("Demote Default Syslog Parser") && theUser.hasRole("Settings, Syslog Parsers")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Syslog Parsers", action, paramsRequest.toString());
                    ROS.customerData.demoteDefaultSyslogParser(out, tParams, theUser);
                } else if (action.equals("Promote Top Default Syslog Parser") && theUser.hasRole("Settings, Syslog Parsers")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Syslog Parsers", action, paramsRequest.toString());
                    ROS.customerData.promoteTopDefaultSyslogParser(out, tParams, theUser);
                } else if (action.equals("Demote Bottom Default Syslog Parser") && theUser.hasRole("Settings, Syslog Parsers")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Syslog Parsers", action, paramsRequest.toString());
                    ROS.customerData.demoteBottomDefaultSyslogParser(out, tParams, theUser);
                } else if (action.equals("Remove Default Syslog Parser") && theUser.hasRole("Settings, Syslog Parsers")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Syslog Parsers", action, paramsRequest.toString());
                    ROS.customerData.removeDefaultSyslogParser(out, tParams, theUser);
                } else if (action.equals("Clear Syslog Parser Counters") && theUser.hasRole("Settings, Syslog Parsers")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Syslog Parsers", action, paramsRequest.toString());
                    ROS.customerData.clearSyslogParserCounters(out, tParams, theUser);
                } else if (action.equals("Remove Syslog Parser From All Usage") && theUser.hasRole("Settings, Syslog Parsers")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Syslog Parsers", action, paramsRequest.toString());
                    ROS.customerData.removeAllSyslogParser(out, tParams, theUser);
                } else if (action.equals("UnSubscribe Blacklist") && theUser.hasRole("Settings, Black/White Lists")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Black/White Lists", action, paramsRequest.toString());
                    // Blacklist changes go through CCustomerData.ros, and callHome is called right
                    // after. The whitelist branches below do not call it.
                    CCustomerData.ros.unSubscribeBlacklist(out, tParams, theUser);
                    ros.databaseManager.callHome();
                } else if (action.equals("Subscribe Blacklist") && theUser.hasRole("Settings, Black/White Lists")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Black/White Lists", action, paramsRequest.toString());
                    CCustomerData.ros.subscribeBlacklist(out, tParams, theUser);
                    ros.databaseManager.callHome();
                } else if (action.equals("Save Local Blacklist") && theUser.hasRole("Settings, Black/White Lists")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Black/White Lists", action, paramsRequest.toString());
                    CCustomerData.ros.subscribeLocalBlacklistEntries(out, tParams, theUser);
                    ros.databaseManager.callHome();
                } else if (action.equals("Add Whitelist") && theUser.hasRole("Settings, Black/White Lists")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Black/White Lists", action, paramsRequest.toString());
                    CCustomerData.ros.addWhiteList(out, tParams, theUser);
                } else if (action.equals("Remove Whitelist") && theUser.hasRole("Settings, Black/White Lists")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Black/White Lists", action, paramsRequest.toString());
                    CCustomerData.ros.removeWhiteList(out, tParams, theUser);
                } else if (action.equals("Flush Whitelist") && theUser.hasRole("Settings, Black/White Lists")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Black/White Lists", action, paramsRequest.toString());
                    CCustomerData.ros.flushWhiteList(out, tParams, theUser);
                } else if (action.equals("Add GEO To IPs") && theUser.hasRole("Settings, GEOIP")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, GEOIP", action, paramsRequest.toString());
                    // GEOIP changes pass out, the table and the user to geoipmanager.
                    CCustomerData.ros.geoipmanager.updateGeoIP(out, tParams, theUser);
                } else if (action.equals("Remove GeoIP") && theUser.hasRole("Settings, GEOIP")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, GEOIP", action, paramsRequest.toString());
                    CCustomerData.ros.geoipmanager.removeGeoIP(out, tParams, theUser);
                } else if (action.equals("Remove Integration") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    // Integration changes pass the user and the table to CCustomerData.ros.
                    CCustomerData.ros.removeIntegration(theUser, tParams);
                } else if (action.equals("Ignore Device From Threads") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    // The device-thread actions pass the user and the table to ROS.customerData.
                    ROS.customerData.ignoreDeviceFromProcessingThread(theUser, tParams);
                } else if (action.equals("Unignore Device From Threads") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    ROS.customerData.unignoreDeviceFromProcessingThread(theUser, tParams);
                } else if (action.equals("Reset Device Threads") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    ROS.customerData.resetDeviceProcessingThread(theUser, tParams);
                } else if (action.equals("Add License") && theUser.hasRole("Settings, Global") && tParams.containsKey("newLicense")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    if (tParams.containsKey("serverid")) {
                        // With serverid, the license is added for that server; otherwise the
                        // two-argument addLicense is used. CDatabaseManager.defaultLicense is the
                        // fallback text.
                        ros.addLicense(theUser, CROSUtils.getParamValue(tParams, "serverid", ""), CROSUtils.getParamValue(tParams, "newLicense", CDatabaseManager.defaultLicense));
                    } else {
                        ros.addLicense(theUser, CROSUtils.getParamValue(tParams, "newLicense", CDatabaseManager.defaultLicense));
                    }
                } else if (action.equals("Update Integration") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    CCustomerData.ros.updateIntegration(theUser, tParams);
                } else if (action.equals("Add Integration") && theUser.hasRole("Settings, Global")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Global", action, paramsRequest.toString());
                    CCustomerData.ros.addIntegration(theUser, tParams);
                } else if (action.equals("Save Shared Secret") && theUser.hasRole("Settings, MultiServer")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, MultiServer", action, paramsRequest.toString());
                    // The cluster manager returns a screen message, and it is queued for the user
                    // as returned.
                    theUser.addScreenMessage(ros.clusterManager.saveShareSecret(theUser, tParams));
                } else if (action.equals("Add New Cluster Server") && theUser.hasRole("Settings, MultiServer")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, MultiServer", action, paramsRequest.toString());
                    theUser.addScreenMessage(ros.clusterManager.addNewClusterServer(theUser, tParams));
                } else if (action.equals("Remove Cluster Server") && theUser.hasRole("Settings, MultiServer")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, MultiServer", action, paramsRequest.toString());
                    theUser.addScreenMessage(ros.clusterManager.removeClusterServer(theUser, tParams));
                } else if (action.equals("addnewobjecttoprofiler") && theUser.hasRole("Settings, Profiling")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    // Creates a profile object from the parameters. If profilerid is other than 1,
                    // the object is added to that profiler as an entry and the profiler is saved.
                    // profilerid falls back to 1, so an id of 1 is treated as none given.
                    CProfileBase pb = ROS.customerData.addProfileObject(theUser, tParams);
                    if (pb != null) {
                        log.warn(pb);
                        if (CROSUtils.getParamValueInt(tParams, "profilerid", 1) != 1) {
                            CProfiler profiler = ROS.customerData.getProfiler(CROSUtils.getParamValueInt(tParams, "profilerid", 1));
                            if (profiler != null) {
                                profiler.addEntryProfile(pb);
                                profiler.save();
                            } else {
                                log.warn("profiler is null");
                            }
                        } else {
                            log.warn("No profilerid " + CROSUtils.getParamValueInt(tParams, "profilerid", 1));
                        }
                    } else {
                        log.warn("pb==null");
                    }

                } else if (action.equals("addnewobjecttoprofile") && theUser.hasRole("Settings, Profiling")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    CProfileBase pb = ROS.customerData.addProfileObject(theUser, tParams);
                    if (pb != null) {
                        log.warn(pb);
                        if (CROSUtils.getParamValueInt(tParams, "profilerid", 1) != 1) {
                            CProfiler profiler = ROS.customerData.getProfiler(CROSUtils.getParamValueInt(tParams, "profilerid", 1));
                            if (profiler != null) {
                                profiler.addAllowedProfile(pb);
                                profiler.save();
                            } else {
                                log.warn("profiler is null");
                            }
                        } else {
                            log.warn("No profilerid " + CROSUtils.getParamValueInt(tParams, "profilerid", 1));
                        }
                    } else {
                        log.warn("pb==null");
                    }
                } else if (action.equals("Add Distributer") && theUser.hasRole("Settings, Global")) {
                    // Needs serverurl, name and additionalparams; no audit row is written.
                    if (tParams.containsKey("serverurl") && tParams.containsKey("name") && tParams.containsKey("additionalparams")) {
                        ros.queryDistributer(
                                theUser,
                                CROSUtils.getParamValue(tParams, "name", ""),
                                CROSUtils.getParamValue(tParams, "serverurl", ""),
                                CROSUtils.getParamValue(tParams, "additionalparams", "")
                        );
                    } else {
                        log.warn("Not enough parameters");
                    }


                } else if (action.equals("Remove Traffic Group") && theUser.hasRole("Settings, Profiling")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    if (tParams.containsKey("tgid")) {
                        // tgid falls back to 0 when it cannot be read.
                        ros.removeTrafficGroup(CROSUtils.getParamValueInt(tParams, "tgid", 0));
                    } else {
                        log.warn("Not enough parameters");
                    }
                } else if (action.equals("Save Interface Alarm Profile Settings") && theUser.hasRole("Settings, Alerting")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Alerting", action, paramsRequest.toString());
                    if (tParams.containsKey("interfaceAlertSetting")) {
                        // interfaceAlertSetting falls back to 1. Each latch value that was sent is
                        // stored as an int, recipient and name as text, and one save call persists
                        // them together.
                        CInterfaceAlarmSetting ias = ros.interfaceAlarmSettings.get(CROSUtils.getParamValueInt(tParams, "interfaceAlertSetting", 1));
                        if (ias != null) {
                            for (String s : new String[]{
                                    "latchAlarmThreshold",
                                    "latchClearThreshold",
                                    "latchClearValue",
                                    "latchAlarmValue"
                            }) {
                                if (tParams.containsKey(s)) {
                                    ias.settings.put(s, CROSUtils.getParamValueInt(tParams, s, 1));
                                }
                            }
                            if (tParams.containsKey("recipient")) {

                                ias.settings.put("recipient", CROSUtils.getParamValue(tParams, "recipient", ""));
                            }
                            if (tParams.containsKey("name")) {
                                // When name has no value, the fallback is the profile's own id as
                                // text.
                                ias.settings.put("name", CROSUtils.getParamValue(tParams, "name", "" + ias.getId()));
                            }
                            ias.save();
                        } else {
                            log.warn("No sucha interface alarm profile " + CROSUtils.getParamValue(tParams, "interfaceAlertSetting", ""));
                        }
                    } else {
                        log.warn("Not enough parameters");
                    }
                } else if (action.equals("Update Interface Alarm Profile Settings") && theUser.hasRole("Settings, Alerting")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Alerting", action, paramsRequest.toString());
                    if (tParams.containsKey("interfaceAlertSetting") && tParams.containsKey("dif")) {
                        // Each dif entry has the form device_ifindex; router1_3 gives device
                        // router1 and ifindex 3. Entries that do not split into exactly two parts
                        // are logged and skipped. A non-numeric index makes parseInt throw, and
                        // that is not caught here.
                        for (String a : CROSUtils.getParams(tParams, "dif")) {
                            String[] d = a.split("_");
                            if (d.length == 2) {
                                ros.addInterfaceAlertingProfileToDif(CROSUtils.getParamValueInt(tParams, "interfaceAlertSetting", 1), d[0], Integer.parseInt(d[1]));
                            } else {
                                log.warn("No such dif");
                            }
                        }
                    } else {
                        log.warn("Not enough parameters");
                    }
                } else if (action.equals("Remove Interface Alarm Profile Settings") && theUser.hasRole("Settings, Alerting")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Alerting", action, paramsRequest.toString());
                    if (tParams.containsKey("interfaceAlertSetting") && tParams.containsKey("dif")) {
                        // Same dif format and handling as the update branch, for removal.
                        for (String a : CROSUtils.getParams(tParams, "dif")) {
                            String[] d = a.split("_");
                            if (d.length == 2) {
                                ros.removeInterfaceAlertingProfileToDif(CROSUtils.getParamValueInt(tParams, "interfaceAlertSetting", 1), d[0], Integer.parseInt(d[1]));
                            } else {
                                log.warn("No such dif");
                            }
                        }
                    } else {
                        log.warn("Not enough parameters");
                    }
                } else if (action.equals("Remove Interface Alarm Profile") && theUser.hasRole("Settings, Alerting")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Alerting", action, paramsRequest.toString());
                    if (tParams.containsKey("interfaceAlertSetting")) {
                        // A missing profile is skipped without a log line.
                        CInterfaceAlarmSetting ias = ros.interfaceAlarmSettings.get(CROSUtils.getParamValueInt(tParams, "interfaceAlertSetting", 1));
                        if (ias != null) {
                            ias.remove();
                        }
                        ias = null;


                    } else {
                        log.warn("Not enough parameters");
                    }
                } else if (action.equals("Add Traffic Group Bulk") && theUser.hasRole("Settings, Profiling")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    if (tParams.containsKey("tgbulk")) {
                        // The bulk text goes to addTrafficGroupBulk unparsed.
                        ros.addTrafficGroupBulk(theUser, CROSUtils.getParamValue(tParams, "tgbulk", ""));
                    } else {
                        log.warn("Not enough parameters");
                    }
                } else if (action.equals("Add Device To Traffic Group") && theUser.hasRole("Settings, Profiling")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    if (tParams.containsKey("tgid") && tParams.containsKey("tgdevice")) {
                        // tgdeviceifindex falls back to -1 when it is not sent.
                        ros.addDevicetoTrafficGroup(theUser, CROSUtils.getParamValueInt(tParams, "tgid", 0), CROSUtils.getParamValue(tParams, "tgdevice", ""), CROSUtils.getParamValueInt(tParams, "tgdeviceifindex", -1));
                    } else {
                        log.warn("Not enough parameters");
                    }
                } else if (action.equals("Add Traffic Group") && theUser.hasRole("Settings, Profiling")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    if (tParams.containsKey("tgname") && tParams.containsKey("tgdesc") && tParams.containsKey("tgstart") && tParams.containsKey("tgend")) {
                        // Both ends must pass isIP, and neither may be 0.0.0.0. With tgdevices,
                        // the device list comes from getParams; without it, null is passed. natted
                        // is read with getTruth, with false as the fallback.
                        if (CROSUtils.isIP(CROSUtils.getParamValue(tParams, "tgstart", "")) && CROSUtils.isIP(CROSUtils.getParamValue(tParams, "tgend", ""))) {
                            if (!CROSUtils.getParamValue(tParams, "tgstart", "").equals("0.0.0.0") && !CROSUtils.getParamValue(tParams, "tgend", "").equals("0.0.0.0")) {
                                if (tParams.containsKey("tgdevices")) {
                                    ros.addTrafficGroupFromUI(
                                            System.currentTimeMillis(),
                                            theUser.email,
                                            CROSUtils.getParamValue(tParams, "tgname", ""),
                                            CROSUtils.getParamValue(tParams, "tgdesc", ""),
                                            CROSUtils.inet_atob(CROSUtils.getParamValue(tParams, "tgstart", "")),
                                            CROSUtils.inet_atob(CROSUtils.getParamValue(tParams, "tgend", "")),
                                            false,
                                            CROSUtils.getParams(tParams, "tgdevices"),
                                            CROSUtils.getTruth(CROSUtils.getParamValue(tParams, "natted", "false"))
                                    );
                                } else {
                                    ros.addTrafficGroupFromUI(
                                            System.currentTimeMillis(),
                                            theUser.email,
                                            CROSUtils.getParamValue(tParams, "tgname", ""),
                                            CROSUtils.getParamValue(tParams, "tgdesc", ""),
                                            CROSUtils.inet_atob(CROSUtils.getParamValue(tParams, "tgstart", "")),
                                            CROSUtils.inet_atob(CROSUtils.getParamValue(tParams, "tgend", "")),
                                            false,
                                            null,
                                            CROSUtils.getTruth(CROSUtils.getParamValue(tParams, "natted", "false"))
                                    );
                                }
                            } else {
                                log.warn("Address cant be used start:" + CROSUtils.getParamValue(tParams, "tgstart", "") + " end:" + CROSUtils.getParamValue(tParams, "tgend", ""));
                            }
                        } else {
                            log.warn("Not an ip address start:" + CROSUtils.getParamValue(tParams, "tgstart", "") + " end:" + CROSUtils.getParamValue(tParams, "tgend", ""));
                        }
                    } else {
                        log.warn("Not enough parameters");
                    }
                } else if (action.equals("Remove IP Range From Site") && theUser.hasRole("Settings, Profiling")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    if (tParams.containsKey("tgid") && tParams.containsKey("startip") && tParams.containsKey("endip") && CROSUtils.getParamValueInt(tParams, "tgid", 0) != 0) {
                        if (CROSUtils.isIP(CROSUtils.getParamValue(tParams, "startip", "")) && CROSUtils.isIP(CROSUtils.getParamValue(tParams, "endip", ""))) {
                            if (!CROSUtils.getParamValue(tParams, "startip", "").equals("0.0.0.0") && !CROSUtils.getParamValue(tParams, "endip", "").equals("0.0.0.0")) {
                                ros.removeTrafficGroupEntryFromUI(System.currentTimeMillis(), theUser.email, CROSUtils.getParamValueInt(tParams, "tgid", 0), CROSUtils.inet_atob(CROSUtils.getParamValue(tParams, "startip", "")), CROSUtils.inet_atob(CROSUtils.getParamValue(tParams, "endip", "")));
                            }
                        } else {
                            log.warn("Not an ip address start:" + CROSUtils.getParamValue(tParams, "startip", "") + " end:" + CROSUtils.getParamValue(tParams, "endip", ""));
                        }
                    } else {
                        log.warn("Not enough parameters");
                    }
                } else if (action.equals("removeTGInterface") && theUser.hasRole("Settings, Profiling")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    if (tParams.containsKey("tgid") && tParams.containsKey("tgdevices")) {
                        // Both tgid and tgdevices are needed; otherwise only the audit row is
                        // written.
                        ros.removeTrafficGroupInterface(System.currentTimeMillis(), theUser.email, CROSUtils.getParamValueInt(tParams, "tgid", 0), CROSUtils.getParamValue(tParams, "tgdevices", ""));
                    }
                }
                // A separate chain that runs after the one above for every logged-in user. Its
                // final else is reached by any action not named in this chain, so actions handled
                // earlier in the method also hit that warning.
                if (action.equals("Add IP Range To Site") && theUser.hasRole("Settings, Profiling")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    if (tParams.containsKey("tgid") && tParams.containsKey("startip") && tParams.containsKey("endip")) {
                        // The addresses go to addIPRangetoSite as text, with no isIP check in this
                        // branch.
                        ros.addIPRangetoSite(System.currentTimeMillis(), theUser.email, CROSUtils.getParamValueInt(tParams, "tgid", 0), CROSUtils.getParamValue(tParams, "startip", ""), CROSUtils.getParamValue(tParams, "endip", ""));
                    } else {
                        log.warn("Not enough parameters");
                    }
                } else if (action.equals("saveEventRunnerGlobal") && theUser.hasRole("Settings, Event Scripts")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Event Scripts", action, paramsRequest.toString());
                    if (tParams.containsKey("eventGlobalKey") && tParams.containsKey("eventGlobalValue")) {
                        // The event global is set under the given key; both key and value must be
                        // sent.
                        ROS.customerData.setEventGlobal(CROSUtils.getParamValue(tParams, "eventGlobalKey", ""), CROSUtils.getParamValue(tParams, "eventGlobalValue", ""));
                    } else {
                        log.warn("Not enough parameters");
                    }
                } else if (action.equals("removeEventRunnerGlobal") && theUser.hasRole("Settings, Event Scripts")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Event Scripts", action, paramsRequest.toString());
                    if (tParams.containsKey("eventGlobalKey")) {
                        ROS.customerData.removeEventGlobal(CROSUtils.getParamValue(tParams, "eventGlobalKey", ""));
                    } else {
                        log.warn("Not enough parameters");
                    }
                } else if (action.equals("Update Traffic Group") && theUser.hasRole("Settings, Profiling")) {
                    ros.databaseManager.addUserEvent(theUser, requestSource, "Settings, Profiling", action, paramsRequest.toString());
                    // One field per request: tgdesc is checked first, then natted, then tgdevices.
                    if (tParams.containsKey("tgid") && tParams.containsKey("tgdesc")) {
                        ros.updateTrafficGroupDescription(System.currentTimeMillis(), theUser.email, CROSUtils.getParamValueInt(tParams, "tgid", 0), CROSUtils.getParamValue(tParams, "tgdesc", ""));
                    } else if (tParams.containsKey("tgid") && tParams.containsKey("natted")) {
                        ros.updateTrafficGroupNatted(System.currentTimeMillis(), theUser.email, CROSUtils.getParamValueInt(tParams, "tgid", 0), CROSUtils.getTruth(CROSUtils.getParamValue(tParams, "natted", "false")));
                    } else if (tParams.containsKey("tgid") && tParams.containsKey("tgdevices")) {
                        CTrafficGroup tg = ROS.masterTrafficGroups.getTrafficGroupByID(CROSUtils.getParamValueInt(tParams, "tgid", 0));
                        if (tg != null) {
                            String dif = CROSUtils.getParamValue(tParams, "tgdevices", "");
                            if (!dif.isEmpty()) {
                                // tgdevices has the form device_ifindex; r1_7 adds interface 7 of
                                // r1. Without an underscore, the whole text is the device and
                                // ifindex is -1. Parts after a second underscore are ignored.
                                if (dif.contains("_")) {
                                    String[] s = dif.split("_");
                                    tg.addDevice(s[0], Integer.parseInt(s[1]), ros);
                                } else {
                                    tg.addDevice(dif, -1, ros);
                                }
                            }
                        }
                    } else {
                        log.warn("Not enough parameters");
                    }
                } else {
                    log.warn("Unknown action:" + action);
                }
            } else
                log.warn("Not admin:" + theUser);
        }
        String subaction = CROSUtils.getParamValue(tParams, "subaction", "");

        if (subaction.length() > 0) {

        }


    }




	/**
	 * Saves an uploaded image into the ipviewer images directory under resourceLocation. The
	 * stored name is nameToSave plus the uploaded file's extension. Errors are printed to p as
	 * exception text.
	 */
	private void uploadIPViewerIcon(PrintWriter p, HttpServletRequest request, HttpServletResponse response, CUser thisUser, String nameToSave) {
		log.warn("uploadIPViewerIcon thisUser:" + thisUser);
		int maxmem = 200000;
		String tempDir = "/";
		int maxRequestSize = 200000;
		try {
			DiskFileItemFactory factory = new DiskFileItemFactory();
			// Parts up to 200000 bytes stay in memory; larger parts are written to the repository
			// directory.
			factory.setSizeThreshold(maxmem);
			factory.setRepository(new File(tempDir));

			ServletFileUpload upload = new ServletFileUpload(factory);
			// A request over 200000 bytes in total makes parseRequest throw. The outer catch logs
			// it and prints it to p for the client.
			upload.setSizeMax(maxRequestSize);
			// parseRequest reads the request body. The earlier isMultipartContent check only
			// looked at the headers.
			List items = upload.parseRequest(request);

			Iterator iter = items.iterator();
			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();
				
				// Plain form fields get no handling; only file parts are written.
				if (item.isFormField()) {
				} else {
					// A failure on one file is printed to p, and the loop goes on with the
					// remaining parts.
					try {
						if (!item.isFormField()) {
							String fieldName = item.getFieldName();
							String name = item.getName();
							String contentType = item.getContentType();
							boolean isInMemory = item.isInMemory();
							long size = item.getSize();
							// split takes a regex, hence the escaped dot. Only the last segment is
							// kept as the extension: with nameToSave "icon", "a.b.png" is stored
							// as "icon.png". A name without an image extension is refused.
							String[] s = name.split("\\.");
							if (s.length < 2 || !s[s.length-1].toLowerCase().matches("png|gif|jpe?g|bmp|ico")) {
								throw new IOException("Invalid file name: " + name);
							}
							if(s.length>1)
							{
								name = nameToSave+"."+s[s.length-1];
							}
	
							// Target directory; the resolved file must stay inside it, as checked
							// below.
							File imagesDir = new File(ros.runningargs.get("resourceLocation")+
													  File.separator+"webapps"+File.separator+"static"+File.separator+"ipviewer"+
													  File.separator+"images");
							File storeFile = new File(imagesDir, name);
							File canonicalDir = imagesDir.getCanonicalFile();
							File canonicalStore = storeFile.getCanonicalFile();
							// Both paths are canonicalized first, so ".." segments and symlinks
							// are resolved before comparing. Path.startsWith compares whole name
							// elements, so a sibling such as "images2" does not count as inside
							// "images". The equality test rejects a name that resolves to the
							// images directory itself.
							if (!canonicalStore.toPath().startsWith(canonicalDir.toPath()) || canonicalStore.equals(canonicalDir)) {
								throw new IOException("Invalid file name: " + name);
							}
	
							log.warn("uploadIPViewerIcon: fieldName:"+fieldName + " name:"+name+" nameToSave:"+nameToSave+" size:"+size + " contentType:"+contentType+" isInMemory:"+isInMemory);
							// write copies the part's content to storeFile, whether the part is
							// held in memory or in a temporary file.
							item.write(storeFile);
							// The success text is set as a request attribute; nothing is printed
							// to p on success.
							request.setAttribute("message", "File " + name + " has uploaded successfully!");
						}
					} catch (Exception e) {
						log.warn(e,e);
						p.println(e);
					}
				}
			}
		} catch (Exception e) {
			log.warn(e,e);
			p.println(e);
		}
	}
	
	/**
	 * Same size limits and parsing as the icon upload. It takes no name parameter, and storing is
	 * left to processCertificate.
	 */
	private void uploadCertificate(PrintWriter p, HttpServletRequest request, HttpServletResponse response, CUser thisUser) {
		log.warn("uploadCertificate thisUser:" + thisUser);
		int maxmem = 200000;
		String tempDir = "/";
		int maxRequestSize = 200000;
		try {
			DiskFileItemFactory factory = new DiskFileItemFactory();
			factory.setSizeThreshold(maxmem);
			factory.setRepository(new File(tempDir));

			ServletFileUpload upload = new ServletFileUpload(factory);
			upload.setSizeMax(maxRequestSize);
			List items = upload.parseRequest(request);

			Iterator iter = items.iterator();
			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();
				
				if (item.isFormField()) {
				} else {
					// Every file part is parsed and stored as a separate certificate.
					processCertificate(item,p);
				}
			}
		} catch (Exception e) {
			log.warn(e,e.fillInStackTrace());
			p.println(e);
		}
	
	}
	/**
	 * Parses one uploaded part as an X.509 certificate and adds it to the key store of customer 0.
	 * Errors are logged and printed to p, so the caller sees the exception text.
	 */
	private void processCertificate(FileItem item,PrintWriter p) {
		try {
			if (!item.isFormField()) {
				String fieldName = item.getFieldName();
				String name = item.getName();
				String contentType = item.getContentType();
				boolean isInMemory = item.isInMemory();
				long size = item.getSize();

				log.warn("Loading Certificate: fieldName:"+fieldName + " name:"+name+" size:"+size + " contentType:"+contentType+" isInMemory:"+isInMemory);
				// "X509" is a certificate type name that the standard factory accepts.
				CertificateFactory fac = CertificateFactory.getInstance("X509");
				// Input that is not an X.509 certificate throws here and is reported to p. Nothing
				// is stored in that case.
				X509Certificate c = (X509Certificate)fac.generateCertificate(item.getInputStream());
				// The certificate details are logged at debug level only.
				log.debug(c);
				log.debug(c.getPublicKey());
				log.debug(c.getBasicConstraints());
				log.debug(c.getIssuerX500Principal());
				// Certificates always go into the key store of customer 0, whichever user uploads
				// them.
				KeyStore ks = ros.getCustomer(0).getKeyStore();
				// The alias is the issuer plus the current date, so a later upload from the same
				// issuer gets a new entry only if the date string differs. An equal alias replaces
				// the earlier certificate.
				ks.setCertificateEntry(c.getIssuerX500Principal()+" Key:"+CROSUtils.getDate(System.currentTimeMillis()), c);
				// The updated store is handed back through saveKeyStore after the entry is set.
				ros.getCustomer(0).saveKeyStore(ks);
			}
		} catch (Exception e) {
			log.warn(e,e.fillInStackTrace());
			p.println(e);
		}
	}
	/**
	 * Builds a single-value profile object for the wizards. The table holds the name, the
	 * description and one entry whose key is the object type, for example profileObjectMACSrc
	 * mapped to the MAC text. The customer's addProfileObject creates the object and returns it,
	 * and the wizards read its id.
	 */
	private CProfileBase addProfileObject(String name,String description, String type,String value, CUser thisUser) {
		Hashtable h = new Hashtable();
		h.put("profileObjectName", name);
		h.put("profileObjectDescr", description);
		h.put(type, value);
		log.debug("Adding "+type+" " + value + " to "+name);
		return ros.getCustomer(thisUser.getCustomerID()).addProfileObject(thisUser, h);
	}
	/**
	 * Nothing is created unless the user has the role and every listed key is present. Otherwise
	 * only a warning is logged.
	 */
	private void processWizards(String action,Hashtable params,CUser thisUser) {
		String name;
		String description;

		
		// Each wizard case checks the "Settings, Profiling" role and then its required keys before
		// it builds anything.
		switch (action) {
			// Host wizard. One app-id object holds all allowed app ids, and one source object is
			// made per client entry. The profiler gets the clients as entries and the app-id
			// object as allowed. For 2 clients this makes 3 profile objects and 1 profiler.
			case "wizardProfilerHost" :
				if (thisUser.hasRole("Settings, Profiling")) {
					if (CROSUtils.hashtableHasKeys(params,new String[] {
						"profilerName",
						"profilerDescription",
						"clientEntries",
						"appidAllowed"
						})
					) {
	
						long time = System.currentTimeMillis();
						name = CROSUtils.getParamValue(params,"profilerName","profiler");
						description = CROSUtils.getParamValue(params,"profilerDescription","");
						// The millisecond suffix keeps object names from repeated runs of the same
						// wizard apart.
						name +="_"+time;
						// These keys must map to String[]; any other value type fails the cast.
						String[] appidAllowed = (String[]) params.get("appidAllowed");
						String[] clientEntries = (String[]) params.get("clientEntries");
						// The set only feeds the counts in the debug lines; the profiler takes its
						// ids from Clients.
						HashSet profilerclientEntries = new HashSet();
						Hashtable profilersettings = new Hashtable();
						profilersettings.put("profilername",name);
						profilersettings.put("profilerdescription",description);
						profilersettings.put("alertExit",1);
						// arrayToString joins the app id array into the single value of one
						// object.
						CProfileBase ap = addProfileObject(name+" allowed AppIDs",description,"profileObjectAppID",CROSUtils.arrayToString(appidAllowed),thisUser);
						log.debug("wizard add appid entries for profilerappidAllowed, added "+appidAllowed.length + " CProfile:"+ap.id);
	
						String[] Clients = new String[clientEntries.length];
						for(int i=0;i<clientEntries.length;i++) {
							String s = clientEntries[i];
							// An entry is a MAC if the whole string, or its part before the first
							// "-" or ",", passes isMACAddress. Anything else is stored as an IP
							// source.
							if (CROSUtils.isMACAddress(s) || CROSUtils.isMACAddress(s.split("-")[0]) || CROSUtils.isMACAddress(s.split(",")[0])) {
								//mac address
								CProfileBase p = addProfileObject(name+" MAC "+s,description,"profileObjectMACSrc",s,thisUser);
								// Clients[i] holds the id of the object made from
								// clientEntries[i], so the profiler references each one.
								Clients[i] = p.id+"";
								profilerclientEntries.add(p);								
								log.debug("wizard has "+profilerclientEntries.size()+" entries for profileObjectMACSrc, added "+s + " CProfile:"+p.id);
							} else {
								CProfileBase p = addProfileObject(name+" IP "+s,description,"profileObjectAddSrc",s,thisUser);
								Clients[i] = p.id+"";
								profilerclientEntries.add(p);								
								log.debug("wizard has "+profilerclientEntries.size()+" entries for profileObjectAddSrc, added "+s + " CProfile:"+p.id);
							}
						}
						//fill profiler
						profilersettings.put("profilerallowed",new String[] {ap.id+""});
						profilersettings.put("profilerentry",Clients);
						// addProfiler receives the same kind of table the Add Profiler action
						// passes from the request, built here by hand.
						ros.getCustomer(thisUser.getCustomerID()).addProfiler(profilersettings);
					} else {
						log.warn("Not enough params "+thisUser+" "+action);
					}
				} else {
					log.warn("user doesn't have access rights "+thisUser+" "+action);
				}
				break;
			// Service wizard. Clients and servers each become one object per entry, and the
			// clients are grouped into one OR object. That group is ANDed with the app-id object
			// to form the single entry. For 2 clients and 3 servers this makes 1 + 2 + 1 + 3 + 1 =
			// 8 profile objects.
			case "wizardProfilerService" :
				if (thisUser.hasRole("Settings, Profiling")) {
					if (CROSUtils.hashtableHasKeys(params,new String[] {
						"profilerName",
						"profilerDescription",
						"appidEntries",
						"clientEntries",
						"serverAllowed"
						})
					) {
	
						long time = System.currentTimeMillis();
						name = CROSUtils.getParamValue(params,"profilerName","profiler");
						description = CROSUtils.getParamValue(params,"profilerDescription","");
						name +="_"+time;
						String[] clientEntries = (String[]) params.get("clientEntries");
						String[] serverAllowed = (String[]) params.get("serverAllowed");

						HashSet profilerclientEntries = new HashSet();
						HashSet profilerserverAllowed = new HashSet();
						Hashtable profilersettings = new Hashtable();
						profilersettings.put("profilername",name);
						profilersettings.put("profilerdescription",description);
						profilersettings.put("alertExit",1);

						// appidEntries is cast and joined inline; the key check above makes it
						// present.
						CProfileBase tpappid = addProfileObject(name+" allowed AppIDs",description,"profileObjectAppID",CROSUtils.arrayToString((String[]) params.get("appidEntries") ),thisUser);


						Hashtable h;
						String[] Clients = new String[clientEntries.length];
						for(int i=0;i<clientEntries.length;i++) {
							String s = clientEntries[i];
							if (CROSUtils.isMACAddress(s) || CROSUtils.isMACAddress(s.split("-")[0]) || CROSUtils.isMACAddress(s.split(",")[0])) {
								//mac address
								CProfileBase p = addProfileObject(name+" MAC "+s,description,"profileObjectMACSrc",s,thisUser);
								Clients[i] = p.id+"";
								profilerclientEntries.add(p);								
								log.debug("wizard has "+profilerclientEntries.size()+" entries for clientEntries profileObjectMACSrc, added "+s + " CProfile:"+p.id);
							} else {
								CProfileBase p = addProfileObject(name+" IP "+s,description,"profileObjectAddSrc",s,thisUser);
								Clients[i] = p.id+"";
								profilerclientEntries.add(p);								
								log.debug("wizard has "+profilerclientEntries.size()+" entries for clientEntries profileObjectAddSrc, added "+s + " CProfile:"+p.id);
							}
						}
						// The client group references the new client objects by id, so it can only
						// be built after the loop.
						h = new Hashtable();
						h.put("profileObjectName",name+" allowed clients");
						h.put("profileObjectDescr", description);
						// The clients are combined with OR, so any one of them matches.
						h.put("profileObjectSubObjectOR",Clients);

						CProfileBase tpclients = ros.getCustomer(thisUser.getCustomerID()).addProfileObject(thisUser, h);


						// Servers use the destination object types, while clients use the source
						// ones.
						String[] Servers = new String[serverAllowed.length];
						for(int i=0;i<serverAllowed.length;i++) {
							String s = serverAllowed[i];
							if (CROSUtils.isMACAddress(s) || CROSUtils.isMACAddress(s.split("-")[0]) || CROSUtils.isMACAddress(s.split(",")[0])) {
								//mac address
								CProfileBase p = addProfileObject(name+" MAC "+s,description,"profileObjectMACDst",s,thisUser);
								Servers[i] = p.id+"";
								profilerserverAllowed.add(p);								
								log.debug("wizard has "+profilerserverAllowed.size()+" entries for serverAllowed profileObjectMACDst, added "+s + " CProfile:"+p.id);
							} else {
								CProfileBase p = addProfileObject(name+" IP "+s,description,"profileObjectAddDst",s,thisUser);
								Servers[i] = p.id+"";
								profilerserverAllowed.add(p);								
								log.debug("wizard has "+profilerserverAllowed.size()+" entries for serverAllowed profileObjectAddDst, added "+s + " CProfile:"+p.id);
							}
						}


						// The entry object references the client group and the app-id object by
						// id, so both must exist first.
						h = new Hashtable();
						h.put("profileObjectName",name+" entry");
						h.put("profileObjectDescr", description);
						// The entry needs both the client group and the app-id object to match.
						h.put("profileObjectSubObjectAND",new String[] {
							tpclients.id+"",
							tpappid.id+""
						});

						CProfileBase p = ros.getCustomer(thisUser.getCustomerID()).addProfileObject(thisUser, h);

						// In this wizard the server objects are the allowed side, and the single
						// combined object is the entry.
						profilersettings.put("profilerallowed",Servers);
						profilersettings.put("profilerentry",new String[] {p.id+""});
						ros.getCustomer(thisUser.getCustomerID()).addProfiler(profilersettings);
					} else {
						log.warn("Not enough params "+thisUser+" "+action);
					}
				} else {
					log.warn("user doesn't have access rights "+thisUser+" "+action);
				}
				break;			
			// An unknown wizard name is only logged; nothing is created.
			default:
				log.warn("Unknown wizard action: "+action+" "+thisUser);
			}
	}
}
