package ros;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.eventRunners.CEventRunnerManager;
import ros.profiler.CProfileBase;
import ros.profiler.CProfiling;
import ros.servers.CFlowRecord;
import ros.servers.CSyslogServer;

public class CCustomerData {
    public int customerid;
    public static ROS ros;
    public Map<BigInteger,CDevice> devices = new ConcurrentHashMap<>();
    public Map allMACs = new ConcurrentHashMap<>();
    public Map<BigInteger,CIPAddress> allIPs = new ConcurrentHashMap<>();
    public int maxAllowedSeenIPs = 300000;
    public CDNSCache dnsCache = new CDNSCache();
    public Map allUsers = new ConcurrentHashMap<>();
    public Map<BigInteger,String[]> usersToIP = new ConcurrentHashMap<>();
    public Map<String,Integer> fwEventCodes = new ConcurrentHashMap<>();
    public Map<String,Integer> fwExitCodes = new ConcurrentHashMap<>();
    Map<String,Integer> appNameCodes = new ConcurrentHashMap<>();
    /** The default syslog rules, and every saved syslog parser by id. */
    public CSyslogParserDefaultRules syslogParser = new CSyslogParserDefaultRules(this);
    public Map<Integer,CSyslogMatcher> syslogParsers = new ConcurrentHashMap<>();
    public CEventRunnerManager eventRunnerManager;
    public Map<Integer,String> dscpNames = new ConcurrentHashMap<>();
    private static final Logger log = Logger.getLogger("CCustomerData");
    public Map<String,String> settings = new ConcurrentHashMap<>();
    public CProfiling profiling = new CProfiling(this);

    public CCustomerData(ROS ros, int customerid) {
        CCustomerData.ros = ros;
        this.customerid = customerid;
    }

    /**
     * Reads this customer's saved state at start.
     */
    public void load() {
        for (Object[] o : ros.databaseManager.getVectorFromDB("select name,value from settings where customerid=?", customerid)) {
            settings.put((String) o[0], (String) o[1]);
        }
        profiling.load();
        ros.deviceManager = new CDeviceManager(ros, this);
        ros.deviceManager.loadSettings(this);
        loadSyslog();
        (eventRunnerManager = new CEventRunnerManager(this)).init();
        settings.forEach(this::applySetting);
    }

    /**
     * Syslog parsers, firewall/application codes and user bindings saved before.
     */
    private void loadSyslog() {
        loadSyslogParsers();
        Map[] codes = {fwEventCodes, fwExitCodes, appNameCodes};
        for (Object[] r : ros.databaseManager.getVectorFromDB("select kind,name,code from fwcodes where customerid=?", customerid)) {
            codes[(Integer) r[0]].put(r[1], r[2]);
        }
        for (Object[] r : ros.databaseManager.getVectorFromDB("select ip,username,domain from usertoip where customerid=? order by seen", customerid)) {
            usersToIP.put(CROSUtils.inet_atob((String) r[0]), new String[]{(String) r[1], (String) r[2]});
        }
    }

    public String getSettingSingle(String key, String def) {
        return settings.getOrDefault(key, def);
    }

    public void addSettingSingle(String key, String value, boolean unused) {
        settings.put(key, value);
        applySetting(key, value);
        ros.databaseManager.executePrepared("delete from settings where customerid=? and name=?", new Object[]{customerid, key});
        ros.databaseManager.executePrepared("insert into settings (customerid,name,value) values (?,?,?)", new Object[]{customerid, key, value});
    }
    public CDevice getDevice(BigInteger ip, int type, long now) {
        return ros.deviceManager.getDevice(customerid, ip, type, now);
    }
    public int addFWEvent(String name) {
        return addCode(fwEventCodes, 0, 0, name);
    }
    public int addFWExit(String name) {
        return addCode(fwExitCodes, 1, 0, name);
    }
    /**
     * Gives the flow the user last bound to its source address, else to its destination address.
     */
    public void getSeenUser(CFlowRecord flow) {
        String[] seen = flow.srcadd == null ? null : usersToIP.get(flow.srcadd);
        if (seen == null && flow.dstadd != null) {
            seen = usersToIP.get(flow.dstadd);
        }
        if (seen != null) {
            flow.user = seen[0];
            flow.domain = seen[1];
        }
    }
    /**
     * Stores an event row for the flow (code -11 blacklisted source, -12 blacklisted destination) in the events
     * table of its window, and alerts it by alertEvent.
     */
    public void addEvent(int code, CFlowRecord flow) {
        String src = CROSUtils.inet_btoa(flow.srcadd);
        String dst = CROSUtils.inet_btoa(flow.dstadd);
        JSONObject data = new JSONObject().put("srcadd", src).put("dstadd", dst).put("srcport", flow.srcport).put("dstport", flow.dstport)
                .put("proto", flow.proto).put("bytes", flow.bytes).put("user", flow.user == null ? "" : flow.user);
        String message = code == -11 ? "Blacklisted source " + src : "Blacklisted destination " + dst;
        ros.databaseManager.getSavedTable("events" + (ROS.isPostgres ? ("_" + (flow.now - (flow.now % ROS.eventsWindow))) : "")
                + " (customerid,device,firstseen,eventtype,eventsrctype,eventsrc,message,datatype,data,datasource,category,confidence,severity,target)", null, false,
                ROS.eventsWindow).myvector.addLimited((customerid + "\t" + flow.device.ip + "\t" + flow.now + "\t" + code + "\t0\t" + src + "\t"
                + message + "\t1\t" + data + "\t" + CROSUtils.inet_btoa(flow.device.ip)
                + "\tBlacklist\t100\t100\t" + dst + "\n").getBytes());
        alertEvent(code == -11 ? "BlackListSrc" : "BlackListDst", message);
    }
    /**
     * Sends the text of an event of the kind (BlackListSrc, BlackListDst, Profile) through the mail queue when
     * mailEnabled&lt;kind&gt; is true, and as one syslog line by UDP to syslogServer (host[:port], 514) when
     * syslogEnabled&lt;kind&gt; is true.
     */
    public void alertEvent(String kind, String message) {
        if (CROSUtils.getTruth(getSettingSingle("mailEnabled" + kind, "false"))) {
            mailQueue.add(message);
        }
        if (CROSUtils.getTruth(getSettingSingle("syslogEnabled" + kind, "false"))) {
            String[] server = getSettingSingle("syslogServer", "").trim().split(":");
            byte[] b = ("<12>ros: " + message).getBytes();
            try (DatagramSocket s = new DatagramSocket()) {
                s.send(new DatagramPacket(b, b.length, InetAddress.getByName(server[0]), server.length > 1 ? Integer.parseInt(server[1]) : 514));
            } catch (Exception e) {
                log.warn("Syslog alert not sent: " + e);
            }
        }
    }
    public void profile(CFlowRecord flow) {
        profiling.profile(flow);
    }
    public Vector<String> mailQueue = new Vector<>();

    /**
     * Sends the queued system alerts to mailTo.
     */
    public void processMail() {
        while (!mailQueue.isEmpty()) {
            String message = mailQueue.remove(0);
            try {
                sendMail(getSettingSingle("mailTo", ""), "System alert", message);
            } catch (Exception e) {
                log.warn("Alert mail not sent: " + e);
            }
        }
    }

    private void sendMail(String to, String subject, String text) throws Exception {
        Properties p = new Properties();
        p.put("mail.smtp.host", getSettingSingle("mailServer", ""));
        p.put("mail.smtp.port", getSettingSingle("mailPort", "25"));
        p.put("mail.smtp.starttls.enable", getSettingSingle("mailTLS", "false"));
        p.put("mail.smtp.connectiontimeout", "10000");
        p.put("mail.smtp.timeout", "10000");
        String user = getSettingSingle("mailUser", "");
        p.put("mail.smtp.auth", String.valueOf(!user.isEmpty()));
        jakarta.mail.internet.MimeMessage m = new jakarta.mail.internet.MimeMessage(jakarta.mail.Session.getInstance(p));
        m.setFrom(new jakarta.mail.internet.InternetAddress(getSettingSingle("mailFrom", "ros@localhost")));
        m.setRecipients(jakarta.mail.Message.RecipientType.TO, jakarta.mail.internet.InternetAddress.parse(to));
        m.setSubject(subject);
        m.setText(text);
        m.setSentDate(new Date());
        if (user.isEmpty()) {
            jakarta.mail.Transport.send(m);
        } else {
            jakarta.mail.Transport.send(m, user, getSettingSingle("mailPassword", ""));
        }
    }

    private void saveSettings(Hashtable params, String... keys) {
        for (String k : keys) {
            if (params.containsKey(k)) {
                addSettingSingle(k, CROSUtils.getParamValue(params, k, ""), false);
            }
        }
    }
    public void saveProfilingStats(long t) {
        profiling.saveProfilingStats(t);
    }
    /**
     * Adds a script (or updates the one named by scriptid) from the fields name, descr, script and triggertype
     * (an id of ROS.triggertypes, -1 for none).
     */
    public void addEventRunnerScript(Hashtable params, CUser user) {
        int scriptid = CROSUtils.getParamValueInt(params, "scriptid", -1);
        eventRunnerManager.addScript(scriptid == -1 ? ros.databaseManager.getNewUniqueID() : scriptid, CROSUtils.getParamValue(params, "name", ""),
                CROSUtils.getParamValue(params, "descr", ""), CROSUtils.getParamValue(params, "script", ""), false, user.getEmail(),
                System.currentTimeMillis(), CROSUtils.getParamValueInt(params, "triggertype", -1));
    }
    public void removeEventRunnerScript(Hashtable params, CUser user) {
        eventRunnerManager.removeEventRunnerScript(CROSUtils.getParamValueInt(params, "scriptid", -1), user.getEmail());
    }
    public void clearEventRunnerScript(Hashtable params, CUser user) {
        eventRunnerManager.clearEventRunnerScript(CROSUtils.getParamValueInt(params, "scriptid", -1), user.getEmail());
    }
    public void runEventRunnerScript(Hashtable params, CUser user) {
        log.debug("run script " + CROSUtils.getParamValue(params, "scriptid", "") + ": " + eventRunnerManager.processEventRunnerFromUI(user, params));
    }
    public void pauseEventRunnerScript(Hashtable params, CUser user) {
        eventRunnerManager.pause(CROSUtils.getParamValueInt(params, "scriptid", -1));
    }
    public void unPauseEventRunnerScript(Hashtable params, CUser user) {
        eventRunnerManager.UnPause(CROSUtils.getParamValueInt(params, "scriptid", -1));
    }
    public void stopEventRunnerScript(Hashtable params, CUser user) {
        eventRunnerManager.stopScript(CROSUtils.getParamValueInt(params, "scriptid", -1));
    }
    public void addCategory(Hashtable params, CUser user) {
        ros.databaseManager.executePrepared("insert into attributecategories (id,customerid,name,creator,created) values (?,?,?,?,?)",
                new Object[]{ros.databaseManager.getNewUniqueID(), customerid, CROSUtils.getParamValue(params, "name", ""), user.getEmail(), System.currentTimeMillis()});
    }
    public void saveStorageSettings(Hashtable params, CUser user) {
        saveSettings(params, "deviceDiskSpaceDurationMax");
    }
    public void saveMailSettings(Hashtable params, CUser user) {
        saveSettings(params, "mailServer", "mailPort", "mailUser", "mailPassword", "mailFrom", "mailTo", "mailTLS");
    }
    public void testMailSettings(PrintWriter out, Hashtable params, CUser user) {
        String to = CROSUtils.getParamValue(params, "mailTo", getSettingSingle("mailTo", user.getEmail()));
        try {
            sendMail(to, "Test mail", "Test mail sent by " + user.getEmail());
            out.println("Test mail sent to " + to);
        } catch (Exception e) {
            out.println("Test mail to " + to + " failed: " + e);
        }
    }
    public void saveProxySettings(Hashtable params, CUser user) {
        saveSettings(params, "proxyHost", "proxyPort", "proxyUser", "proxyPassword");
    }
    /**
     * Kinetica URL, table, user and password; CKineticaTarget.start() applies them.
     */
    public void saveKineticaSettings(Hashtable params, CUser user) {
        saveSettings(params, "kineticaURL", "kineticaTable", "kineticaUser", "kineticaPassword");
    }

    /**
     * kafkaEnabled (a checkbox: absent means off), kafkaBrokers ("host:port,...") and kafkaTopic.
     */
    public void saveKafkaSettings(Hashtable params, CUser user) {
        addSettingSingle("kafkaEnabled", "" + CROSUtils.getTruth(CROSUtils.getParamValue(params, "kafkaEnabled", "false")), false);
        saveSettings(params, "kafkaBrokers", "kafkaTopic");
    }

    public void startKafka() {
        CKafkaTarget.restart(this);
    }

    /**
     * ZEROMQEnabled (a checkbox: absent means off) and ZEROMQ_BROKERS, the endpoint's bind address "host:port".
     */
    public void saveZEROSettings(Hashtable params, CUser user) {
        addSettingSingle("ZEROMQEnabled", "" + CROSUtils.getTruth(CROSUtils.getParamValue(params, "ZEROMQEnabled", "false")), false);
        saveSettings(params, "ZEROMQ_BROKERS");
    }

    /**
     * Reads the ZeroMQ settings back, stops the endpoint's socket thread if it runs and starts it again when ZeroMQ
     * is enabled. While it is stopped no flow goes into ZeroMQ files; open buffers still get written. The endpoint's
     * CURVE public key is logged and written to curve_public.key in the storage folder.
     */
    public void startZeroMQ() {
        ROS.ZEROMQ_BROKERS = getSettingSingle("ZEROMQ_BROKERS", ROS.ZEROMQ_BROKERS);
        ROS.ZEROMQExpireDuration = settingLong("ZEROMQExpireDuration", ROS.ZEROMQExpireDuration);
        ROS.ZEROMQWindowAllowedDuration = settingLong("ZEROMQWindowAllowedDuration", ROS.ZEROMQWindowAllowedDuration);
        ROS.ZEROMQExpireMessageDuration = settingLong("ZEROMQExpireMessageDuration", ROS.ZEROMQExpireMessageDuration);
        ROS.ZEROMQExpireMessagePeriod = settingLong("ZEROMQExpireMessagePeriod", ROS.ZEROMQExpireMessagePeriod);
        ros.ZEROMQExpireMessageFlows = (int) settingLong("ZEROMQExpireMessageFlows", ros.ZEROMQExpireMessageFlows);
        String oldLocation = ros.ZEROMQExpireMessageLocation;
        ros.ZEROMQExpireMessageLocation = getSettingSingle("ZEROMQExpireMessageLocation", ros.ZEROMQExpireMessageLocation);
        CZeromqEndpoint ep = ros.zeromqEndpoint;
        if (ep != null) {
            if (ep.self != null && ep.self.isAlive()) {
                ep.stop();
                try {
                    ep.self.join(70000);
                } catch (InterruptedException e) {
                    log.warn(e);
                }
            }
            // the stopped thread shut its executor down; buffers still flush through a new one
            ep.executor = Executors.newFixedThreadPool(ep.threads);
        }
        if (!CROSUtils.getTruth(getSettingSingle("ZEROMQEnabled", "false"))) {
            return;
        }
        String dir = ros.ZEROMQExpireMessageLocation.isEmpty() ? ros.runningargs.get("resourceLocation") + File.separator + "prepos" : ros.ZEROMQExpireMessageLocation;
        new File(dir).mkdirs();
        if (ep == null) {
            ep = new CZeromqEndpoint(ros);
            ros.zeromqEndpoint = ep;
        } else if (!oldLocation.equals(ros.ZEROMQExpireMessageLocation)) {
            ep.availablefiles.clear();
            ep.totalStoredSize = 0;
            ep.loadAvailable();
        }
        ep.keeprunning = true;
        ep.self = new Thread(ep, "CZeromqEndpoint");
        ep.self.start();
        try (PrintWriter w = new PrintWriter(new File(dir, "curve_public.key"), "UTF-8")) {
            w.println(ep.rep_key.publicKey);
        } catch (IOException e) {
            log.warn(e);
        }
        log.warn("ZeroMQ endpoint tcp://" + ROS.ZEROMQ_BROKERS + " CURVE public key " + ep.rep_key.publicKey);
    }

    private long settingLong(String key, long def) {
        try {
            return Long.parseLong(getSettingSingle(key, "" + def).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
    /**
     * Keeps syslogPort, the UDP port of the syslog receiver (empty: no receiver); the controller keeps the others.
     */
    public void saveSyslogSettings(Hashtable params, CUser user) {
        if (params.containsKey("syslogPort")) {
            addSettingSingle("syslogPort", CROSUtils.getParamValue(params, "syslogPort", "").trim(), false);
        }
    }
    /**
     * (Re)starts the syslog receiver on the port in setting syslogPort, or stops it when that is empty.
     */
    public synchronized void startSyslog() {
        if (ROS.syslogForensicsServer != null) {
            ROS.syslogForensicsServer.stop();
            ROS.syslogForensicsServer = null;
        }
        String port = getSettingSingle("syslogPort", "");
        if (!port.isEmpty()) {
            try {
                ROS.syslogForensicsServer = new CSyslogServer(this, Integer.parseInt(port), Integer.parseInt(getSettingSingle("syslog_forensics_storage", "10000")),
                        CROSUtils.getTruth(getSettingSingle("syslog_forensics_JSON", "false")), Integer.parseInt(getSettingSingle("syslogCacheSize", "5000")));
            } catch (Exception e) {
                log.warn("Syslog receiver on port " + port + " not started: " + e);
            }
        }
    }
    /**
     * Requests proxyTestURL through the proxy (posted values, else the saved ones) and reports the answer.
     */
    public void testProxySettings(PrintWriter out, Hashtable params, CUser user) {
        String host = CROSUtils.getParamValue(params, "proxyHost", getSettingSingle("proxyHost", ""));
        String port = CROSUtils.getParamValue(params, "proxyPort", getSettingSingle("proxyPort", "3128"));
        String proxyUser = CROSUtils.getParamValue(params, "proxyUser", getSettingSingle("proxyUser", ""));
        String url = CROSUtils.getParamValue(params, "proxyTestURL", "http://www.example.com/");
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection(
                    new java.net.Proxy(java.net.Proxy.Type.HTTP, new java.net.InetSocketAddress(host, Integer.parseInt(port.trim()))));
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            if (!proxyUser.isEmpty()) {
                String pass = CROSUtils.getParamValue(params, "proxyPassword", getSettingSingle("proxyPassword", ""));
                c.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString((proxyUser + ":" + pass).getBytes("UTF-8")));
            }
            out.println("Proxy test of " + url + " through " + host + ":" + port + ": HTTP " + c.getResponseCode());
        } catch (Exception e) {
            out.println("Proxy test of " + url + " through " + host + ":" + port + " failed: " + e);
        }
    }
    /**
     * Sets the log4j level of a logger ("root" for the root logger), kept as the setting logLevel:name.
     */
    public void saveLogSettings(PrintWriter out, Hashtable params, CUser user) {
        String logger = CROSUtils.getParamValue(params, "logger", "root");
        addSettingSingle("logLevel:" + logger, CROSUtils.getParamValue(params, "level", "WARN").toUpperCase(), false);
        out.println("Log level of " + logger + ": " + (logger.equals("root") ? Logger.getRootLogger() : Logger.getLogger(logger)).getEffectiveLevel());
    }
    public void clearTimedStats() {
        for (CDevice d : devices.values()) {
            d.resetflows = 0;
            d.droppedReceiver = 0;
            d.droppedRows = 0;
        }
    }
    public void removeCertificateAlias(PrintWriter out, Hashtable params, CUser user) {
        String alias = CROSUtils.getParamValue(params, "alias", "");
        try {
            KeyStore ks = getKeyStore();
            if (ks.containsAlias(alias)) {
                ks.deleteEntry(alias);
                saveKeyStore(ks);
                out.println("Removed certificate " + alias);
            } else {
                out.println("No certificate " + alias);
            }
        } catch (java.security.KeyStoreException e) {
            out.println("Key store: " + e);
        }
    }
    public void syslogRemoveExcpetion(PrintWriter out, Hashtable params, CUser user) {
        ros.databaseManager.executePrepared("delete from syslogexceptions where customerid=? and id=?", new Object[]{customerid, CROSUtils.getParamValueInt(params, "exceptionid", -1)});
    }
    public void syslogRemoveAllExcpetion(PrintWriter out, Hashtable params, CUser user) {
        ros.databaseManager.executePrepared("delete from syslogexceptions where customerid=?", new Object[]{customerid});
    }
    /**
     * Saves parser parserid, or a new one at the end of the default rules: name, pattern (regular expression), type
     * (0 flow, 1 user-to-address, 2 event) and the group of each field under its name (syslog_srcip=2, ...).
     * Prints the parser's id and pattern.
     */
    public void syslogSavePattern(PrintWriter out, Hashtable params, CUser user) {
        saveSyslogParser(out, params, CROSUtils.getParamValue(params, "pattern", ""), user);
    }

    private CSyslogMatcher saveSyslogParser(PrintWriter out, Hashtable params, String regex, CUser user) {
        java.util.regex.Pattern pattern;
        try {
            pattern = java.util.regex.Pattern.compile(regex);
        } catch (java.util.regex.PatternSyntaxException e) {
            user.addScreenMessage(new CScreenMessage("Invalid pattern: " + e.getDescription(), 2));
            return null;
        }
        CSyslogMatcher m = syslogParsers.get(CROSUtils.getParamValueInt(params, "parserid", -1));
        boolean isNew = m == null;
        synchronized (syslogParser) {
            if (isNew) {
                m = new CSyslogMatcher();
                m.id = ros.databaseManager.getNewUniqueID();
            }
            m.name = CROSUtils.getParamValue(params, "name", m.name);
            m.type = CROSUtils.getParamValueInt(params, "type", m.type);
            m.pattern = pattern;
            m.setFields(params);
            syslogParsers.put(m.id, m);
            if (isNew) {
                syslogParser.add(new CSyslogMatcherUser(m));
            }
        }
        ros.databaseManager.executePrepared("delete from syslogparsers where customerid=? and id=?", new Object[]{customerid, m.id});
        ros.databaseManager.executePrepared("insert into syslogparsers (customerid,id,name,pattern,type,fields,position) values (?,?,?,?,?,?,-1)",
                new Object[]{customerid, m.id, m.name, regex, m.type, m.fieldsJSON(null).toString()});
        saveSyslogParserOrder();
        out.println(new JSONObject().put("parserid", m.id).put("pattern", regex));
        return m;
    }

    /**
     * Keeps the default rules' order in syslogparsers.position (-1: a parser not in use).
     */
    private void saveSyslogParserOrder() {
        Object[][] rows;
        synchronized (syslogParser) {
            rows = syslogParser.getMatchers().stream().map(u -> new Object[]{u.id}).toArray(Object[][]::new);
        }
        ros.databaseManager.executePrepared("update syslogparsers set position=-1 where customerid=?", new Object[]{customerid});
        for (int i = 0; i < rows.length; i++) {
            ros.databaseManager.executePrepared("update syslogparsers set position=? where customerid=? and id=?", new Object[]{i, customerid, rows[i][0]});
        }
    }

    /**
     * Reads the saved parsers; those with a position make up the default rules, in that order.
     */
    private void loadSyslogParsers() {
        for (Object[] r : ros.databaseManager.getVectorFromDB("select id,name,pattern,type,fields,position from syslogparsers where customerid=? order by position", customerid)) {
            CSyslogMatcher m = new CSyslogMatcher();
            m.id = (Integer) r[0];
            m.name = (String) r[1];
            m.pattern = java.util.regex.Pattern.compile((String) r[2]);
            m.type = (Integer) r[3];
            m.setFields(new Hashtable(new JSONObject((String) r[4]).toMap()));
            syslogParsers.put(m.id, m);
            if ((Integer) r[5] >= 0) {
                syslogParser.add(new CSyslogMatcherUser(m));
            }
        }
    }
    /**
     * Makes a new parser from exception exceptionid: its pattern (or, without one, a pattern with the line's
     * addresses and numbers as groups) and the other Syslog Save Pattern fields. The exceptions it matches go.
     */
    public void syslogNewPatternFromExcpetion(PrintWriter out, Hashtable params, CUser user) {
        String line = ros.databaseManager.getStringFromDB("select line from syslogexceptions where customerid=? and id=?",
                new Object[]{customerid, CROSUtils.getParamValueInt(params, "exceptionid", -1)}, null);
        if (line == null) {
            user.addScreenMessage(new CScreenMessage("No such syslog exception", 2));
            return;
        }
        Hashtable p = new Hashtable(params);
        p.remove("parserid");
        CSyslogMatcher m = saveSyslogParser(out, p, CROSUtils.getParamValue(params, "pattern", CSyslogMatcher.patternFor(line)), user);
        if (m != null) {
            for (Object[] r : ros.databaseManager.getVectorFromDB("select id,line from syslogexceptions where customerid=?", customerid)) {
                if (m.pattern.matcher((String) r[1]).find()) {
                    ros.databaseManager.executePrepared("delete from syslogexceptions where id=?", new Object[]{r[0]});
                }
            }
        }
    }
    /**
     * Puts parser parserid at the end of the default rules.
     */
    public void addDefaultSyslogParser(PrintWriter out, Hashtable params, CUser user) {
        CSyslogMatcher m = syslogParsers.get(CROSUtils.getParamValueInt(params, "parserid", -1));
        if (m == null) {
            user.addScreenMessage(new CScreenMessage("No such syslog parser", 2));
            return;
        }
        synchronized (syslogParser) {
            syslogParser.add(new CSyslogMatcherUser(m));
        }
        saveSyslogParserOrder();
    }
    public void promoteDefaultSyslogParser(PrintWriter out, Hashtable params, CUser user) {
        moveSyslogParser(params, user, -1);
    }
    public void demoteDefaultSyslogParser(PrintWriter out, Hashtable params, CUser user) {
        moveSyslogParser(params, user, 1);
    }
    public void promoteTopDefaultSyslogParser(PrintWriter out, Hashtable params, CUser user) {
        moveSyslogParser(params, user, Integer.MIN_VALUE);
    }
    public void demoteBottomDefaultSyslogParser(PrintWriter out, Hashtable params, CUser user) {
        moveSyslogParser(params, user, Integer.MAX_VALUE);
    }

    /**
     * Moves parser parserid by places in the default rules, at most to the top or bottom.
     */
    private void moveSyslogParser(Hashtable params, CUser user, int places) {
        synchronized (syslogParser) {
            CSyslogMatcherUser u = syslogParser.getMatcher(CROSUtils.getParamValueInt(params, "parserid", -1));
            if (u == null) {
                user.addScreenMessage(new CScreenMessage("No such default syslog parser", 2));
                return;
            }
            Vector<CSyslogMatcherUser> v = syslogParser.getMatchers();
            long to = (long) v.indexOf(u) + places;
            v.remove(u);
            v.add((int) Math.max(0, Math.min(v.size(), to)), u);
        }
        saveSyslogParserOrder();
    }
    /**
     * Takes parser parserid out of the default rules; it stays saved.
     */
    public void removeDefaultSyslogParser(PrintWriter out, Hashtable params, CUser user) {
        synchronized (syslogParser) {
            syslogParser.remove(CROSUtils.getParamValueInt(params, "parserid", -1));
        }
        saveSyslogParserOrder();
    }
    public void clearSyslogParserCounters(PrintWriter out, Hashtable params, CUser user) {
        for (CSyslogMatcher m : syslogParsers.values()) {
            m.matches = 0;
            m.lastMatched = 0;
        }
    }
    /**
     * Deletes parser parserid, taking it out of the default rules.
     */
    public void removeAllSyslogParser(PrintWriter out, Hashtable params, CUser user) {
        int id = CROSUtils.getParamValueInt(params, "parserid", -1);
        synchronized (syslogParser) {
            syslogParser.remove(id);
            syslogParsers.remove(id);
        }
        ros.databaseManager.executePrepared("delete from syslogparsers where customerid=? and id=?", new Object[]{customerid, id});
    }
    public void ignoreDeviceFromProcessingThread(CUser user, Hashtable params) {
        CDevice d = getDevice(CROSUtils.getParamValue(params, "device", ""));
        if (d != null) {
            ros.deviceManager.setDeviceSetting(d, "ignoreThreads", "true");
        }
    }
    public void unignoreDeviceFromProcessingThread(CUser user, Hashtable params) {
        CDevice d = getDevice(CROSUtils.getParamValue(params, "device", ""));
        if (d != null) {
            ros.deviceManager.setDeviceSetting(d, "ignoreThreads", null);
        }
    }
    public void resetDeviceProcessingThread(CUser user, Hashtable params) {
        devices.values().forEach(d -> ros.deviceManager.setDeviceSetting(d, "ignoreThreads", null));
    }
    public CProfileBase addProfileObject(CUser user, Hashtable params) {
        return profiling.addProfileObject(user, params);
    }
    /**
     * Fires the trigger for a line an event parser took, with the parser, the matched text and its mapped fields.
     */
    public void addEventSyslog(Integer triggerType, CSyslogMatcherUser matcher) {
        eventRunnerManager.addTrigger(System.currentTimeMillis(), triggerType, new JSONObject().put("parserid", matcher.id).put("parser", matcher.matcher.name)
                .put("message", matcher.m.group()).put("fields", matcher.matcher.fieldsJSON(matcher.m)));
    }
    /**
     * Flows per second of the latest minute: the stored flows whose firstseen lies in it, over 60.
     */
    public double flowsPerSecondAll() {
        long now = System.currentTimeMillis();
        return ros.countFlows(this, now - 60000, now, 60000).values().stream().mapToLong(Long::longValue).sum() / 60.0;
    }
    public int getInterfaceCount() {
        return devices.values().stream().mapToInt(d -> d.interfaces.size()).sum();
    }
    /**
     * Application ids for application names start above 65535, clear of port numbers.
     */
    public int addFWEventToAppid(String name) {
        return addCode(appNameCodes, 2, 65535, name);
    }

    /**
     * The code of name in codes (kind 0 firewall events, 1 exit codes, 2 application names): the next one above
     * base when new, then kept in table fwcodes.
     */
    private int addCode(Map<String,Integer> codes, int kind, int base, String name) {
        Integer code = codes.get(name);
        if (code == null) {
            synchronized (codes) {
                code = codes.get(name);
                if (code == null) {
                    code = base + codes.size() + 1;
                    codes.put(name, code);
                    ros.databaseManager.executePrepared("insert into fwcodes (customerid,kind,name,code) values (?,?,?,?)", new Object[]{customerid, kind, name, code});
                }
            }
        }
        return code;
    }
    public CProfiler getProfiler(int id) {
        return profiling.getProfiler(id);
    }
    /**
     * Event-script globals live in CEventRunnerManager.eventGlobals and in serverparams as "eventGlobal-"+key.
     */
    public void setEventGlobal(String key, String value) {
        CEventRunnerManager.eventGlobals.put(key, value);
        ros.databaseManager.executePrepared("delete from serverparams where key=?", new Object[]{CEventRunnerManager.eventGlobalPrefix + key});
        ros.databaseManager.executePrepared("insert into serverparams (key,value) values (?,?)", new Object[]{CEventRunnerManager.eventGlobalPrefix + key, value});
    }
    public void removeEventGlobal(String key) {
        CEventRunnerManager.eventGlobals.remove(key);
        ros.databaseManager.executePrepared("delete from serverparams where key=?", new Object[]{CEventRunnerManager.eventGlobalPrefix + key});
    }
    private String keyStoreFile() {
        String f = ros.getRunningArg("keyStoreLocation", "");
        return f.isEmpty() ? ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "roskeystore.jks" : f;
    }

    private char[] keyStorePassword() {
        String p = ros.getRunningArg("keyStorePassword", "");
        return (p.isEmpty() ? "KEYSTORE_PASSWORD_PLACEHOLDER" : p).toCharArray();
    }

    /**
     * The key store of the running arguments keyStoreLocation/keyStorePassword (the one HTTPS serves); empty
     * while its file doesn't exist.
     */
    public java.security.KeyStore getKeyStore() {
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            File f = new File(keyStoreFile());
            if (f.exists()) {
                try (InputStream in = new FileInputStream(f)) {
                    ks.load(in, keyStorePassword());
                }
            } else {
                ks.load(null, keyStorePassword());
            }
            return ks;
        } catch (Exception e) {
            throw new IllegalStateException("Key store " + keyStoreFile() + ": " + e, e);
        }
    }
    public void saveKeyStore(KeyStore ks) {
        try (OutputStream out = new FileOutputStream(keyStoreFile())) {
            ks.store(out, keyStorePassword());
        } catch (Exception e) {
            throw new IllegalStateException("Key store " + keyStoreFile() + ": " + e, e);
        }
    }
    private final Map<String,Long> alertTimes = new ConcurrentHashMap<>();

    /**
     * Logs the alert and keeps it in table systemalerts (queued for processMail when mail is set up); the same text
     * again within a minute is skipped.
     */
    public void systemAlert(String message) {
        long now = System.currentTimeMillis();
        if (alertTimes.getOrDefault(message, 0L) > now - 60000) {
            return;
        }
        alertTimes.put(message, now);
        log.warn("System alert: " + message);
        ros.databaseManager.executePrepared("insert into systemalerts (customerid,created,message) values (?,?,?)", new Object[]{customerid, now, message});
        if (!getSettingSingle("mailServer", "").isEmpty() && !getSettingSingle("mailTo", "").isEmpty()) {
            mailQueue.add(message);
        }
    }
    /**
     * Adds (once) or removes an attribute of a device (type 1), interface (2), MAC (4), IP (5) or user (6).
     */
    private void attribute(boolean add, int type, String key1, String key2, int category, String attribute) {
        Object[] row = {customerid, type, key1, key2, category, attribute};
        ros.databaseManager.executePrepared("delete from attributes where customerid=? and type=? and key1=? and key2=? and category=? and attribute=?", row);
        if (add) {
            ros.databaseManager.executePrepared("insert into attributes (customerid,type,key1,key2,category,attribute) values (?,?,?,?,?,?)", row);
        }
    }
    public void addIPAttribute(String ip, int category, String attribute) {
        attribute(true, 5, ip, "", category, attribute);
    }
    public void addMACAttribute(String mac, int category, String attribute) {
        attribute(true, 4, mac, "", category, attribute);
    }
    public void addDeviceAttribute(String device, int category, String attribute) {
        attribute(true, 1, device, "", category, attribute);
    }
    public void addInterfaceAttribute(String device, String ifindex, int category, String attribute) {
        attribute(true, 2, device, ifindex, category, attribute);
    }
    public void addUserAttribute(String user, String domain, int category, String attribute) {
        attribute(true, 6, user, domain, category, attribute);
    }
    public void removeIPAttribute(String ip, int category, String attribute) {
        attribute(false, 5, ip, "", category, attribute);
    }
    public void removeMACAttribute(String mac, int category, String attribute) {
        attribute(false, 4, mac, "", category, attribute);
    }
    public void removeDeviceAttribute(String device, int category, String attribute) {
        attribute(false, 1, device, "", category, attribute);
    }
    public void removeInterfaceAttribute(String device, String ifindex, int category, String attribute) {
        attribute(false, 2, device, ifindex, category, attribute);
    }
    public void removeUserAttribute(String user, String domain, int category, String attribute) {
        attribute(false, 6, user, domain, category, attribute);
    }
    /**
     * Adds one more value under a multi-valued setting (such as snmpsettings); each gets its own id.
     */
    public void addSetting(String name, String value, boolean unused) {
        ros.databaseManager.executePrepared("insert into customersettings (customerid,name,value) values (?,?,?)", new Object[]{customerid, name, value});
    }

    public void removeSetting(String name, int id, boolean unused) {
        ros.databaseManager.executePrepared("delete from customersettings where customerid=? and name=? and id=?", new Object[]{customerid, name, id});
    }

    /**
     * Adds or replaces the forensics report of that "name" ("Add JSON Report").
     */
    public void addForensicsReports(JSONObject report) {
        String name = report.optString("name", "New Report");
        ros.databaseManager.executePrepared("delete from forensicsreports where customerid=? and name=?", new Object[]{customerid, name});
        ros.databaseManager.executePrepared("insert into forensicsreports (customerid,name,report,created) values (?,?,?,?)",
                new Object[]{customerid, name, report.put("name", name).toString(), System.currentTimeMillis()});
    }

    /**
     * "Save Forensics Report" saves params report (JSON) under reportname; "Clone Forensics Report" copies the
     * report reportname to newreportname (default: the name with " copy").
     */
    public void addForensicsReports(Hashtable params) {
        String name = CROSUtils.getParamValue(params, "reportname", "");
        if (CROSUtils.getParamValue(params, "action", "").equals("Clone Forensics Report")) {
            String json = ros.databaseManager.getStringFromDB("select report from forensicsreports where customerid=? and name=?", new Object[]{customerid, name}, null);
            if (json != null) {
                addForensicsReports(new JSONObject(json).put("name", CROSUtils.getParamValue(params, "newreportname", name + " copy")));
            }
        } else if (!name.isEmpty()) {
            addForensicsReports(new JSONObject(CROSUtils.getParamValue(params, "report", "{}")).put("name", name));
        }
    }

    public void removeForensicsReports(Hashtable params) {
        ros.databaseManager.executePrepared("delete from forensicsreports where customerid=? and name=?", new Object[]{customerid, CROSUtils.getParamValue(params, "reportname", "")});
    }

    /**
     * Puts a saved setting to work where the code reads it from a field: on each save and, for every saved
     * setting, at start.
     */
    private void applySetting(String key, String value) {
        try {
            switch (key) {
                case "flowGracePeriod" -> ROS.flowGracePeriod = Long.parseLong(value.trim());
                case "compressionLevel" -> ROS.compressionLevel = Integer.parseInt(value.trim());
                case "allowPostFlowValues" -> ROS.allowPostFlowValues = Integer.parseInt(value.trim());
                case "populateAppIDFromFWEvent" -> ROS.populateAppIDFromFWEvent = CROSUtils.getTruth(value);
                case "maxAllowedSeenIPs" -> maxAllowedSeenIPs = Integer.parseInt(value.trim());
                default -> {
                    if (key.matches("dscp_\\d+")) {
                        dscpNames.put(Integer.parseInt(key.substring(5)), value);
                    } else if (key.startsWith("logLevel:")) {
                        (key.equals("logLevel:root") ? Logger.getRootLogger() : Logger.getLogger(key.substring(9))).setLevel(org.apache.log4j.Level.toLevel(value));
                    }
                }
            }
        } catch (NumberFormatException e) {
            log.warn("Setting " + key + " is no number: " + value);
        }
    }
    public void doHourly(long start, long end) {
        ros.deviceManager.doHourly(this, start, end);
    }
    public void emptyDNSCache() {
        dnsCache.cache.clear();
    }
    public void emptyFlowTotals() {
        for (CDevice d : devices.values()) {
            d.flowCount = 0;
            d.bytes = 0;
            d.packets = 0;
        }
    }
    public void updateInterfaceListAddSite(int listid, int tgid, boolean unused) {
        ros.databaseManager.executePrepared("insert into interfacelistentries (listid,tgid) values (?,?)", new Object[]{listid, tgid});
    }
    public void updateInterfaceListAdd(int listid, String tgdevices, boolean unused) {
        for (String dif : tgdevices.split(",")) {
            if (!dif.isBlank()) {
                String[] d = dif.trim().split("_");
                ros.databaseManager.executePrepared("insert into interfacelistentries (listid,device,ifindex) values (?,?,?)", new Object[]{listid, d[0], d.length > 1 ? Integer.parseInt(d[1]) : -1});
            }
        }
    }
    public void updateInterfaceListRemove(int listid, String tgdevices, boolean unused) {
        for (String dif : tgdevices.split(",")) {
            String[] d = dif.trim().split("_");
            ros.databaseManager.executePrepared("delete from interfacelistentries where listid=? and device=? and ifindex=?", new Object[]{listid, d[0], d.length > 1 ? Integer.parseInt(d[1]) : -1});
        }
    }
    public void updateInterfaceListRemoveSite(int listid, String tgid, boolean unused) {
        ros.databaseManager.executePrepared("delete from interfacelistentries where listid=? and tgid=?", new Object[]{listid, Integer.parseInt(tgid.trim())});
    }
    public void saveStdApplicationName(int id, String name) {
        profiling.saveStdApplicationName(id, name);
    }
    public void addInterfaceList(String name, CUser user) {
        ros.databaseManager.executePrepared("insert into interfacelists (id,customerid,name,creator,created) values (?,?,?,?,?)",
                new Object[]{ros.databaseManager.getNewUniqueID(), customerid, name, user.getEmail(), System.currentTimeMillis()});
    }
    public void removeInterfaceList(int listid) {
        ros.databaseManager.executePrepared("delete from interfacelistentries where listid=?", new Object[]{listid});
        ros.databaseManager.executePrepared("delete from interfacelists where id=? and customerid=?", new Object[]{listid, customerid});
    }
    public void removeStdApplicationName(int id) {
        profiling.removeStdApplicationName(id);
    }
    public void addStdApplicationName(int protocol, int port, String name) {
        profiling.addStdApplicationName(protocol, port, name);
    }
    public void removeProfileObject(CUser user, Hashtable params) {
        profiling.removeProfileObject(params);
    }
    public void addDefinedApplication(CUser user, Hashtable params) {
        profiling.addDefinedApplication(user, params);
    }
    public void addProfiler(Hashtable params) {
        profiling.addProfiler(params);
    }
    public void removeProfiler(Hashtable params) {
        profiling.removeProfiler(params);
    }
    public void clearExceptions(Hashtable params) {
        profiling.clearExceptions(params);
    }
    public void raiseProfile(int id) {
        profiling.move(id, i -> i - 1);
    }
    public void lowerProfile(int id) {
        profiling.move(id, i -> i + 1);
    }
    public void raiseProfileToTop(int id) {
        profiling.move(id, i -> 0);
    }
    public void lowerProfileToBottom(int id) {
        profiling.move(id, i -> Integer.MAX_VALUE);
    }
    public void removeDefinedApplication(CUser user, Hashtable params) {
        profiling.removeDefinedApplication(params);
    }
    /**
     * The sighting record of ip, made on first sight.
     */
    public CIPAddress addIPAddress(BigInteger deviceIP, int inif, BigInteger ip, long now) {
        return allIPs.computeIfAbsent(ip, k -> new CIPAddress(customerid, ip));
    }
    /**
     * Binds user@domain to ip; a new binding is kept in table usertoip when save is set.
     */
    public void addUserToIP(CDevice device, BigInteger ip, String user, String domain, long now, boolean save) {
        String[] binding = {user, domain == null ? "" : domain};
        String[] old = usersToIP.put(ip, binding);
        if (save && (old == null || !Arrays.equals(old, binding))) {
            ros.databaseManager.executePrepared("insert into usertoip (customerid,ip,username,domain,device,seen) values (?,?,?,?,?,?)",
                    new Object[]{customerid, CROSUtils.inet_btoa(ip), binding[0], binding[1], device == null ? "" : CROSUtils.inet_btoa(device.ip), now});
        }
    }
    /**
     * The device with that address text, or null.
     */
    public CDevice getDevice(String ip) {
        BigInteger b = ip == null ? null : CROSUtils.inet_atob(ip);
        return b == null ? null : devices.get(b);
    }

    /**
     * The device with that id (CDevice.uniquedeviceid), or null.
     */
    public CDevice getDevice(int id) {
        return devices.values().stream().filter(d -> d.uniquedeviceid == id).findFirst().orElse(null);
    }
    public static final int syslog_device = 0;
    public static final int syslog_duration = 1;
    public static final int syslog_nexthop = 2;
    public static final int syslog_srcas = 3;
    public static final int syslog_dstas = 4;
    public static final int syslog_fpr = 5;
    public static final int syslog_srcbytes = 6;
    public static final int syslog_bytes = 7;
    public static final int syslog_srcip = 8;
    public static final int syslog_srcport = 9;
    public static final int syslog_dstip = 10;
    public static final int syslog_dstport = 11;
    public static final int syslog_protonum = 12;
    public static final int syslog_protoname = 13;
    public static final int syslog_appname = 14;
    public static final int syslog_srcint = 15;
    public static final int syslog_dstint = 16;
    public static final int syslog_eventtype = 17;
    public static final int syslog_exittype = 18;
    public static final int syslog_url = 19;
    public static final int syslog_user = 20;
    public static final int syslog_userdomain = 21;
    public static final int syslog_srcpkts = 22;
    public static final int syslog_pkts = 23;
    public static final int syslog_dstbytes = 24;
    public static final int syslog_dstpkts = 25;
    public static final int syslog_srcip_nat = 26;
    public static final int syslog_dstip_nat = 27;
    public static final int syslog_srcport_nat = 28;
    public static final int syslog_dstport_nat = 29;
    public static final int syslog_session_id = 30;
    public static final int syslog_ip = 31;
}
