/*
 * Runs one embedded Tomcat with a single root context that serves the two servlets, puts security
 * headers on every response through a pipeline valve, and can attach a separate HTTPS connector.
 * start must run first, because it creates tomcat, which restartHTTPS and getPort both use.
 * restartHTTPS can be called again later to swap the HTTPS connector after the key store settings
 * change. Settings come from the ROS running arguments. The valve reads them on every request, so
 * header changes apply to the next request without a restart.
 */
package ros;

import java.io.File;

import javax.servlet.jsp.JspFactory;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.Logger;

/**
 * The embedded web server: the REST servlet at /rest/* and the web settings servlet at /web/*.
 */
public class CWebManager {
    private static final Logger log = Logger.getLogger("CWebManager");
    ROS ros;
    /**
     * Set by start; it is null before then, so getPort and restartHTTPS need start to have run.
     */
    public Tomcat tomcat;
    /**
     * The HTTPS connector now attached to the service, or null while none runs; only restartHTTPS
     * replaces it, and it holds the object's lock while doing so.
     */
    public Connector httpsConnector;

    public CWebManager(ROS ros) {
        this.ros = ros;
    }

    public void start() throws Exception {
        JspFactory.setDefaultFactory(new org.apache.jasper.runtime.JspFactoryImpl());
        // The base directory is <resourceLocation>/webapps made absolute, so the default relative
        // "resources" resolves against the process's working directory.
        File dir = new File(ros.runningargs.get("resourceLocation"), "webapps").getAbsoluteFile();
        // mkdirs creates every missing parent, webapps included, so the base directory exists
        // before Tomcat uses it; when the folders are already there it just returns false.
        new File(dir, "static" + File.separator + "ipviewer" + File.separator + "images").mkdirs();
        tomcat = new Tomcat();
        tomcat.setBaseDir(dir.getPath());
        // ROS defaults webport to "8080"; a value that isn't a number throws NumberFormatException
        // here, and start fails before Tomcat runs.
        tomcat.setPort(Integer.parseInt(ros.runningargs.get("webport")));
        // Calling getConnector creates the default HTTP connector on the port set above.
        tomcat.getConnector();
        Context ctx = tomcat.addContext("", dir.getPath());
        // The servlets' classes are resolved through the application's own class loader.
        ctx.setParentClassLoader(CWebManager.class.getClassLoader());
        Tomcat.addServlet(ctx, "rest", new CRestWeb(ros));
        ctx.addServletMappingDecoded("/rest/*", "rest");
        Tomcat.addServlet(ctx, "web", new CWeb(ros));
        ctx.addServletMappingDecoded("/web/*", "web");
        // The valve runs for every request to the context, before the mapped servlet.
        ctx.getPipeline().addValve(new ValveBase() {
            @Override
            public void invoke(Request request, Response response) throws java.io.IOException, javax.servlet.ServletException {
                // Save Web Settings: an empty value sends no header
                String[][] headers = {{"X-FRAME-OPTIONS", "SAMEORIGIN"}, {"Strict-Transport-Security", "max-age=10368000"}};
                for (String[] h : headers) {
                    // The header name is also the running-argument key, so setting
                    // X-FRAME-OPTIONS=DENY sends DENY in place of SAMEORIGIN.
                    String v = ros.getRunningArg(h[0], h[1]);
                    if (!v.isEmpty()) {
                        response.setHeader(h[0], v);
                    }
                }
                // Without this call to the next valve, the request would never reach its servlet.
                getNext().invoke(request, response);
            }
        });
        tomcat.start();
        // HTTPS is attached only after Tomcat has started, so the connector added in restartHTTPS
        // is started as it joins the running service.
        restartHTTPS();
    }

    public int getPort() {
        return tomcat.getConnector().getLocalPort();
    }

    /**
     * (Re)starts the HTTPS connector on httpsport (8443) with the key store keyStoreLocation/keyStorePassword;
     * none while that file doesn't exist.
     */
    public synchronized void restartHTTPS() {
        // The old connector leaves the service and is destroyed first, so its port is free before
        // a new one binds it; a failure while destroying it is only logged.
        if (httpsConnector != null) {
            tomcat.getService().removeConnector(httpsConnector);
            try {
                httpsConnector.destroy();
            } catch (Exception e) {
                log.warn("HTTPS stop " + e);
            }
            httpsConnector = null;
        }
        String file = ros.getRunningArg("keyStoreLocation", "");
        // With no key store file, nothing listens on HTTPS, and the old connector is already gone.
        if (file.isEmpty() || !new File(file).exists()) {
            log.warn("No HTTPS: no key store " + file);
            return;
        }
        Connector c = new Connector();
        c.setPort(Integer.parseInt(ros.getRunningArg("httpsport", "8443")));
        c.setScheme("https");
        c.setSecure(true);
        c.setProperty("SSLEnabled", "true");
        SSLHostConfig host = new SSLHostConfig();
        SSLHostConfigCertificate cert = new SSLHostConfigCertificate(host, SSLHostConfigCertificate.Type.UNDEFINED);
        cert.setCertificateKeystoreFile(new File(file).getAbsolutePath());
        cert.setCertificateKeystorePassword(ros.getRunningArg("keyStorePassword", ""));
        host.addCertificate(cert);
        c.addSslHostConfig(host);
        try {
            tomcat.getService().addConnector(c);
            httpsConnector = c;
            log.warn("HTTPS on port " + c.getLocalPort() + " with " + file);
        } catch (Exception e) {
            log.error("HTTPS not started with " + file + ": " + e);
            // A connector that failed while being added is taken out again, and httpsConnector
            // stays null.
            tomcat.getService().removeConnector(c);
        }
    }
}
