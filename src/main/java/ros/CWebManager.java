package ros;

import java.io.File;

import javax.servlet.jsp.JspFactory;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.Logger;

/**
 * The embedded web server: the REST servlet at /rest/* and the web settings servlet at /web/*.
 */
public class CWebManager {
    private static final Logger log = Logger.getLogger("CWebManager");
    ROS ros;
    public Tomcat tomcat;

    public CWebManager(ROS ros) {
        this.ros = ros;
    }

    public void start() throws Exception {
        JspFactory.setDefaultFactory(new org.apache.jasper.runtime.JspFactoryImpl());
        File dir = new File(ros.runningargs.get("resourceLocation"), "webapps").getAbsoluteFile();
        dir.mkdirs();
        tomcat = new Tomcat();
        tomcat.setBaseDir(dir.getPath());
        tomcat.setPort(Integer.parseInt(ros.runningargs.get("webport")));
        tomcat.getConnector();
        Context ctx = tomcat.addContext("", dir.getPath());
        ctx.setParentClassLoader(CWebManager.class.getClassLoader());
        Tomcat.addServlet(ctx, "rest", new CRestWeb(ros));
        ctx.addServletMappingDecoded("/rest/*", "rest");
        Tomcat.addServlet(ctx, "web", new CWeb(ros));
        ctx.addServletMappingDecoded("/web/*", "web");
        tomcat.start();
    }

    public int getPort() {
        return tomcat.getConnector().getLocalPort();
    }

    public void restartHTTPS() {
        throw new UnsupportedOperationException("21. Global settings: key store and HTTPS restart");
    }
}
