-- Applied at every start; statements end with ";" at the end of a line.
CREATE SEQUENCE IF NOT EXISTS uniqueid START 1000;
CREATE TABLE IF NOT EXISTS serverparams (key text PRIMARY KEY, value text);
CREATE TABLE IF NOT EXISTS settings (customerid int, name text, value text, PRIMARY KEY (customerid, name));
CREATE TABLE IF NOT EXISTS users (id serial, email text PRIMARY KEY, name text, password text, salt text, type int DEFAULT 1,
  settings text DEFAULT '{}', dagid int DEFAULT 0, customerid int DEFAULT 0, creator text, created bigint);
CREATE TABLE IF NOT EXISTS permissiongroups (groupname text, permission text);
CREATE TABLE IF NOT EXISTS userevents (created bigint, email text, source text, area text, action text, params text);
CREATE TABLE IF NOT EXISTS userldapsettings (email text PRIMARY KEY, settings text);
CREATE TABLE IF NOT EXISTS ldapgroups (name text PRIMARY KEY, permissions text, creator text, dagid int DEFAULT 0);
CREATE TABLE IF NOT EXISTS ldapnestedgroups (name text PRIMARY KEY, creator text);
CREATE TABLE IF NOT EXISTS savedreports (id serial PRIMARY KEY, userid text, name text, description text, appliedfilter text, report text, created bigint);
CREATE TABLE IF NOT EXISTS sqlreports (id serial PRIMARY KEY, created bigint, userid text, name text, query text);
CREATE TABLE IF NOT EXISTS gigastors (url text PRIMARY KEY, display text, username text, password text);
CREATE TABLE IF NOT EXISTS netflowignores (ip bigint, version int);
CREATE TABLE IF NOT EXISTS events (customerid int, device numeric, firstseen bigint, eventtype int, eventsrctype int, eventsrc text,
  message text, datatype int, data text, datasource text, category text, confidence int, severity int, target text);
CREATE TABLE IF NOT EXISTS searchips (device numeric, firstseen bigint, ip numeric);
CREATE TABLE IF NOT EXISTS summarydscp (device numeric, firstseen bigint, dscp int, bytes bigint, packets bigint);
CREATE TABLE IF NOT EXISTS summaryfpr (device numeric, firstseen bigint, server numeric, port int, bytes bigint, packets bigint);
CREATE TABLE IF NOT EXISTS summaryinterfaces (device numeric, firstseen bigint, ifindex int, bytesin bigint, bytesout bigint);
CREATE TABLE IF NOT EXISTS summarytraffic (device numeric, firstseen bigint, bytes bigint, packets bigint, flows bigint);
CREATE TABLE IF NOT EXISTS netflow (customerid int, device numeric, firstseen bigint);
CREATE TABLE IF NOT EXISTS customersettings (id serial PRIMARY KEY, customerid int, name text, value text);
CREATE TABLE IF NOT EXISTS forensicsreports (customerid int, name text, report text, created bigint, PRIMARY KEY (customerid, name));
CREATE TABLE IF NOT EXISTS reportlinks (url text PRIMARY KEY, display text, popout boolean);
CREATE TABLE IF NOT EXISTS serversubnets (id serial PRIMARY KEY, customerid int, subnetaddress text, subnetmask text);
CREATE TABLE IF NOT EXISTS serversubnetports (customerid int, serversubnetid bigint, port text, description text);
CREATE TABLE IF NOT EXISTS macvendors (prefix text, prefixlength int, vendor text, PRIMARY KEY (prefix, prefixlength));
CREATE TABLE IF NOT EXISTS multiserversettings (id int, name text, value text, PRIMARY KEY (id, name));
CREATE TABLE IF NOT EXISTS multiserverbackends (id int PRIMARY KEY, host text, port text, dbname text, username text, password text,
  created bigint, creator text, enabled boolean);
CREATE TABLE IF NOT EXISTS awsconnections (accesskey text PRIMARY KEY, name text, secret text, region text, created bigint, creator text);
CREATE TABLE IF NOT EXISTS geoip (startip numeric, endip numeric, country text, city text, latitude double precision,
  longitude double precision, creator text);
CREATE TABLE IF NOT EXISTS integrations (id int PRIMARY KEY, settings text, created bigint, creator text);
CREATE TABLE IF NOT EXISTS distributers (name text PRIMARY KEY, serverurl text, additionalparams text, created bigint, creator text);
CREATE TABLE IF NOT EXISTS clusterservers (server text PRIMARY KEY, created bigint, creator text);
CREATE TABLE IF NOT EXISTS licenses (serverid text PRIMARY KEY, license text, created bigint, creator text);
CREATE TABLE IF NOT EXISTS networkaudits (id int PRIMARY KEY, name text, target text, ports text, created bigint, creator text, finished bigint);
CREATE TABLE IF NOT EXISTS networkauditresults (auditid int, ip text, port int, found bigint);
CREATE TABLE IF NOT EXISTS blacklistsubscriptions (name text PRIMARY KEY, created bigint, creator text);
CREATE TABLE IF NOT EXISTS localblacklist (ip text PRIMARY KEY);
CREATE TABLE IF NOT EXISTS whitelist (entry text, device text, created bigint, creator text, PRIMARY KEY (entry, device));
CREATE TABLE IF NOT EXISTS syslogparsers (customerid int, id int, name text, pattern text, type int, fields text, position int, PRIMARY KEY (customerid, id));
CREATE TABLE IF NOT EXISTS syslogexceptions (id serial PRIMARY KEY, customerid int, received bigint, sender text, line text);
CREATE TABLE IF NOT EXISTS syslogforensics (customerid int, received bigint, sender text, message text);
CREATE TABLE IF NOT EXISTS fwcodes (customerid int, kind int, name text, code int, PRIMARY KEY (customerid, kind, name));
CREATE TABLE IF NOT EXISTS usertoip (customerid int, ip text, username text, domain text, device text, seen bigint);
CREATE TABLE IF NOT EXISTS ipaddresses (customerid int, ip text, device text, inif int, firstseen bigint, username text, domain text, PRIMARY KEY (customerid, ip));
CREATE TABLE IF NOT EXISTS devices (id int PRIMARY KEY, customerid int, ip numeric, type int, firstseen bigint);
CREATE TABLE IF NOT EXISTS receivers (port text PRIMARY KEY, porttype text, settings text, customerid int, running boolean, creator text, created bigint);
CREATE TABLE IF NOT EXISTS systemalerts (customerid int, created bigint, message text);
CREATE TABLE IF NOT EXISTS portalusers (id int PRIMARY KEY, ipregex text, userregex text);
CREATE TABLE IF NOT EXISTS dataaccessgroups (id int PRIMARY KEY, name text, description text);
CREATE TABLE IF NOT EXISTS dataaccessgroupmembers (dagid int, tgid int);
CREATE TABLE IF NOT EXISTS nciimsusergroups (userid text, usergroupid text);
CREATE TABLE IF NOT EXISTS eventrunners (id int PRIMARY KEY, name text, descr text, script text, userid text, created bigint, triggertype int, customerid int);
CREATE TABLE IF NOT EXISTS profileobjects (id int PRIMARY KEY, customerid int, name text, descr text, type text, value text, creator text, created bigint);
CREATE TABLE IF NOT EXISTS profilers (id int PRIMARY KEY, customerid int, name text, descr text, alertexit boolean, entry text, allowed text, ordering int);
CREATE TABLE IF NOT EXISTS profilerexceptions (profilerid int, firstseen bigint, device text, srcadd text, dstadd text, srcport int, dstport int, proto int,
  appid int, macsrc bigint, macdst bigint);
CREATE TABLE IF NOT EXISTS profilingstats (profilerid int, firstseen bigint, passed bigint, exceptions bigint);
CREATE TABLE IF NOT EXISTS definedapplications (id int PRIMARY KEY, customerid int, name text, descr text, flowobject int, creator text);
CREATE TABLE IF NOT EXISTS stdapplications (id int PRIMARY KEY, customerid int, protocol int, port int, name text);
CREATE TABLE IF NOT EXISTS trafficgroups (id int PRIMARY KEY, name text, descr text, natted boolean, creator text, created bigint);
CREATE TABLE IF NOT EXISTS trafficgroupranges (tgid int, startip numeric, endip numeric);
CREATE TABLE IF NOT EXISTS trafficgroupdevices (tgid int, device text, ifindex int);
CREATE TABLE IF NOT EXISTS interfacelists (id int PRIMARY KEY, customerid int, name text, creator text, created bigint);
CREATE TABLE IF NOT EXISTS interfacelistentries (listid int, device text, ifindex int, tgid int);
CREATE TABLE IF NOT EXISTS interfaces (deviceid int, ifindex int, ifname text, ifalias text, ifdescr text, speedin bigint, speedout bigint,
  manualname boolean, manualalias boolean, manualdesc boolean, manualspeed boolean, PRIMARY KEY (deviceid, ifindex));
CREATE TABLE IF NOT EXISTS devicesettings (deviceid int, name text, value text, PRIMARY KEY (deviceid, name));
CREATE TABLE IF NOT EXISTS sysoidpollers (sysoid text PRIMARY KEY, pollers text);
CREATE TABLE IF NOT EXISTS interfacealarmprofiles (id int PRIMARY KEY, settings text);
CREATE TABLE IF NOT EXISTS interfacealarmprofiledifs (profileid int, device text, ifindex int);
CREATE TABLE IF NOT EXISTS eventhandling (kind text, eventtype text, store boolean, script boolean, PRIMARY KEY (kind, eventtype));
CREATE TABLE IF NOT EXISTS attributes (customerid int, type int, key1 text, key2 text, category int, attribute text);
CREATE TABLE IF NOT EXISTS attributecategories (id int PRIMARY KEY, customerid int, name text, creator text, created bigint);
CREATE TABLE IF NOT EXISTS stresstestresults (description text, firstseen bigint, duration bigint, devices int, flows int, iterations int, runperiod bigint,
  dbdrops bigint, receiverdrops bigint, results text, details text);
