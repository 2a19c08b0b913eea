-- Applied at every start; statements end with ";" at the end of a line.
CREATE SEQUENCE IF NOT EXISTS uniqueid START 1000;
CREATE TABLE IF NOT EXISTS serverparams (key text PRIMARY KEY, value text);
CREATE TABLE IF NOT EXISTS settings (customerid int, name text, value text, PRIMARY KEY (customerid, name));
CREATE TABLE IF NOT EXISTS users (id serial, email text PRIMARY KEY, name text, password text, salt text, type int DEFAULT 1,
  permissions text DEFAULT '', settings text DEFAULT '{}', dagid int DEFAULT 0, customerid int DEFAULT 0, creator text, created bigint);
CREATE TABLE IF NOT EXISTS permissiongroups (groupname text, permission text);
CREATE TABLE IF NOT EXISTS userevents (created bigint, email text, source text, area text, action text, params text);
CREATE TABLE IF NOT EXISTS userldapsettings (email text PRIMARY KEY, settings text);
CREATE TABLE IF NOT EXISTS ldapgroups (name text PRIMARY KEY, permissions text, creator text, dagid int DEFAULT 0);
CREATE TABLE IF NOT EXISTS ldapnestedgroups (name text PRIMARY KEY, creator text);
CREATE TABLE IF NOT EXISTS savedreports (id serial PRIMARY KEY, userid text, name text, description text, appliedfilter text, report text, created bigint);
CREATE TABLE IF NOT EXISTS sqlreports (id serial PRIMARY KEY, created bigint, userid text, name text, query text);
CREATE TABLE IF NOT EXISTS gigastors (url text PRIMARY KEY, display text, username text, password text);
CREATE TABLE IF NOT EXISTS netflowignores (ip text, version int);
CREATE TABLE IF NOT EXISTS events (customerid int, device numeric, firstseen bigint, eventtype int, eventsrctype int, eventsrc text,
  message text, datatype int, data text, datasource text, category text, confidence int, severity int, target text);
CREATE TABLE IF NOT EXISTS searchips (device numeric, firstseen bigint, ip numeric);
CREATE TABLE IF NOT EXISTS summarydscp (device numeric, firstseen bigint, dscp int, bytes bigint, packets bigint);
CREATE TABLE IF NOT EXISTS summaryfpr (device numeric, firstseen bigint, server numeric, port int, bytes bigint, packets bigint);
CREATE TABLE IF NOT EXISTS summaryinterfaces (device numeric, firstseen bigint, ifindex int, bytesin bigint, bytesout bigint);
CREATE TABLE IF NOT EXISTS summarytraffic (device numeric, firstseen bigint, bytes bigint, packets bigint, flows bigint);
CREATE TABLE IF NOT EXISTS netflow (customerid int, device numeric, firstseen bigint);
