package ros.controllers;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import ros.CROSUtils;
import ros.CUser;
import ros.profiler.CProfileBase;

public class CControllerDefault extends CControllerBase {
	private static Logger log = Logger.getLogger("CControllerDefault");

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
			// A request over 200000 bytes in total makes parseRequest throw. The outer catch only
			// logs it, so the client gets no message.
			upload.setSizeMax(maxRequestSize);
			List items = upload.parseRequest(request);

			Iterator iter = items.iterator();
			while (iter.hasNext()) {
				FileItem item = (FileItem) iter.next();
				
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
							// as "icon.png". A name without a dot is stored under the client's own
							// name.
							String[] s = name.split("\\.");
							if(s.length>1)
							{
								name = nameToSave+"."+s[s.length-1];
							}
	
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
							item.write(storeFile);
							request.setAttribute("message", "File " + name + " has uploaded successfully!");
						}
					} catch (Exception e) {
						log.warn(e,e.fillInStackTrace());
						p.println(e);
					}
				}
			}
		} catch (Exception e) {
			log.warn(e,e.fillInStackTrace());
		}
	}
	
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
		}
	
	}
	private void processCertificate(FileItem item,PrintWriter p) {
		try {
			if (!item.isFormField()) {
				String fieldName = item.getFieldName();
				String name = item.getName();
				String contentType = item.getContentType();
				boolean isInMemory = item.isInMemory();
				long size = item.getSize();

				log.warn("Loading Certificate: fieldName:"+fieldName + " name:"+name+" size:"+size + " contentType:"+contentType+" isInMemory:"+isInMemory);
				CertificateFactory fac = CertificateFactory.getInstance("X509");
				// Input that is not an X.509 certificate throws here and is reported to p. Nothing
				// is stored in that case.
				X509Certificate c = (X509Certificate)fac.generateCertificate(item.getInputStream());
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
				ros.getCustomer(0).saveKeyStore(ks);
			}
		} catch (Exception e) {
			log.warn(e,e.fillInStackTrace());
			p.println(e);
		}
	}
	private CProfileBase addProfiler(String name,String description, String type,String value, CUser thisUser) {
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

		
		switch (action) {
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
						HashSet profilerclientEntries = new HashSet();
						Hashtable profilersettings = new Hashtable();
						profilersettings.put("profilername",name);
						profilersettings.put("profilerdescription",description);
						profilersettings.put("alertExit",1);
						CProfileBase ap = addProfiler(name+" allowed AppIDs",description,"profileObjectAppID",CROSUtils.arrayToString(appidAllowed),thisUser);
						log.debug("wizard add appid entries for profilerappidAllowed, added "+appidAllowed.length + " CProfile:"+ap.id);
	
						String[] Clients = new String[clientEntries.length];
						for(int i=0;i<clientEntries.length;i++) {
							String s = clientEntries[i];
							// An entry is a MAC if the whole string, or its part before the first
							// "-" or ",", passes isMACAddress. Anything else is stored as an IP
							// source.
							if (CROSUtils.isMACAddress(s) || CROSUtils.isMACAddress(s.split("-")[0]) || CROSUtils.isMACAddress(s.split(",")[0])) {
								//mac address
								CProfileBase p = addProfiler(name+" MAC "+s,description,"profileObjectMACSrc",s,thisUser);
								// Clients[i] holds the id of the object made from
								// clientEntries[i], so the profiler references each one.
								Clients[i] = p.id+"";
								profilerclientEntries.add(p);								
								log.debug("wizard has "+profilerclientEntries.size()+" entries for profileObjectMACSrc, added "+s + " CProfile:"+p.id);
							} else {
								CProfileBase p = addProfiler(name+" IP "+s,description,"profileObjectAddSrc",s,thisUser);
								Clients[i] = p.id+"";
								profilerclientEntries.add(p);								
								log.debug("wizard has "+profilerclientEntries.size()+" entries for profileObjectAddSrc, added "+s + " CProfile:"+p.id);
							}
						}
						//fill profiler
						profilersettings.put("profilerallowed",new String[] {ap.id+""});
						profilersettings.put("profilerentry",Clients);
						ros.getCustomer(thisUser.getCustomerID()).addProfiler(profilersettings);
					} else {
						log.warn("Not enough params "+thisUser+" "+action);
					}
				} else {
					log.warn("user doesn't have access rights "+thisUser+" "+action);
				}
				break;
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

						CProfileBase tpappid = addProfiler(name+" allowed AppIDs",description,"profileObjectAppID",CROSUtils.arrayToString((String[]) params.get("appidEntries") ),thisUser);


						Hashtable h = new Hashtable();
						String[] Clients = new String[clientEntries.length];
						for(int i=0;i<clientEntries.length;i++) {
							String s = clientEntries[i];
							if (CROSUtils.isMACAddress(s) || CROSUtils.isMACAddress(s.split("-")[0]) || CROSUtils.isMACAddress(s.split(",")[0])) {
								//mac address
								CProfileBase p = addProfiler(name+" MAC "+s,description,"profileObjectMACSrc",s,thisUser);
								Clients[i] = p.id+"";
								profilerclientEntries.add(p);								
								log.debug("wizard has "+profilerclientEntries.size()+" entries for clientEntries profileObjectMACSrc, added "+s + " CProfile:"+p.id);
							} else {
								CProfileBase p = addProfiler(name+" IP "+s,description,"profileObjectAddSrc",s,thisUser);
								Clients[i] = p.id+"";
								profilerclientEntries.add(p);								
								log.debug("wizard has "+profilerclientEntries.size()+" entries for clientEntries profileObjectAddSrc, added "+s + " CProfile:"+p.id);
							}
						}
						h = new Hashtable();
						h.put("profileObjectName",name+" allowed clients");
						h.put("profileObjectDescr", description);
						// The clients are combined with OR, so any one of them matches.
						h.put("profileObjectSubObjectOR",Clients);

						CProfileBase tpclients = ros.getCustomer(thisUser.getCustomerID()).addProfileObject(thisUser, h);


						String[] Servers = new String[serverAllowed.length];
						for(int i=0;i<serverAllowed.length;i++) {
							String s = serverAllowed[i];
							if (CROSUtils.isMACAddress(s) || CROSUtils.isMACAddress(s.split("-")[0]) || CROSUtils.isMACAddress(s.split(",")[0])) {
								//mac address
								CProfileBase p = addProfiler(name+" MAC "+s,description,"profileObjectMACDst",s,thisUser);
								Servers[i] = p.id+"";
								profilerserverAllowed.add(p);								
								log.debug("wizard has "+profilerserverAllowed.size()+" entries for serverAllowed profileObjectMACDst, added "+s + " CProfile:"+p.id);
							} else {
								CProfileBase p = addProfiler(name+" IP "+s,description,"profileObjectAddDst",s,thisUser);
								Servers[i] = p.id+"";
								profilerserverAllowed.add(p);								
								log.debug("wizard has "+profilerserverAllowed.size()+" entries for serverAllowed profileObjectAddDst, added "+s + " CProfile:"+p.id);
							}
						}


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
			default:
				log.warn("Unknown wizard action: "+action+" "+thisUser);
			}
	}
}
