/*
 * Parses update XML responses into AppUpdateInfo and SystemUpdateInfo. Both parsers run an XPath
 * query over the raw bytes and walk the DOM children by node name. They return null for a null
 * response or on any exception, such as a missing attribute or an element with no text child.
 * Picking the language for change lists is left to WhatsNewDialog.readChanges with prefLang. The
 * two fields hold one result from each parser.
 */
package com.caltaren.app.utils.updater;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UpdateInfo {
	
	public SystemUpdateInfo sysInfo;
	public AppUpdateInfo appInfo;
	
	/**
	 * Only system elements whose version attribute equals Build.ID are used, so XML written only
	 * for other builds gives null. When several application elements match, each one creates a new
	 * AppUpdateInfo and the last one wins.
	 */
	public static AppUpdateInfo parseApp(byte[] response, String prefLang) {
		if (response == null) {
			return null;
		}
		
		try {
			// "//system" selects system elements at any depth. The byte array is wrapped in a
			// buffered stream sized one byte larger than the response.
			NodeList systemNodes = (NodeList) (XPathFactory.newInstance()).newXPath().evaluate("//system", new InputSource(new BufferedInputStream(new ByteArrayInputStream(response), response.length + 1)), XPathConstants.NODESET);
			AppUpdateInfo info = null;
			String systemId = Build.ID;
			for (int i = 0; i < systemNodes.getLength(); i++) {
				Node currentNode = systemNodes.item(i);				
				// A system element without a version attribute makes getNamedItem return null, and
				// the whole parse then returns null.
				if (!currentNode.getAttributes().getNamedItem("version").getNodeValue().equals(systemId)) {					
					continue;
				}
				
				// getChildNodes also returns whitespace text nodes, which the name check skips.
				NodeList appsNodes = currentNode.getChildNodes();
				for (int appIndex = 0; appIndex < appsNodes.getLength(); appIndex++) {
					Node appNode = appsNodes.item(appIndex);
					if (appNode.getNodeName().equals("application")) {
						info = new AppUpdateInfo();
						info.setForSystemVersion(systemId);
						info.setVersion(appNode.getAttributes().getNamedItem("version").getNodeValue());
						info.setUrl(appNode.getAttributes().getNamedItem("url").getNodeValue());
						info.setReleaseDate(appNode.getAttributes().getNamedItem("releaseDate").getNodeValue());
						
						NodeList appPropertiesNodes = appNode.getChildNodes();
						for (int appPropIndex = 0; appPropIndex < appPropertiesNodes.getLength(); appPropIndex++) {
							Node appProp = appPropertiesNodes.item(appPropIndex);
							if (appProp.getNodeName().equals("paths")) {
								// Each paths element gets a fresh list, so a second paths element
								// replaces the first instead of adding to it.
								info.setPaths(new ArrayList<String>());
								NodeList pathsNodes = appProp.getChildNodes();
								for (int pathIndex = 0; pathIndex < pathsNodes.getLength(); pathIndex++) {
									Node pathNode = pathsNodes.item(pathIndex);
									if (pathNode.getNodeName().equals("path")) {
										// Only the first child's text is taken. An empty path
										// element makes getFirstChild null and stops the parse.
										info.getPaths().add(pathNode.getFirstChild().getNodeValue());
									}
								}
							}else if (appProp.getNodeName().equals("changes")) {
								info.setChanges(WhatsNewDialog.readChanges(appProp.getChildNodes(), prefLang));
							}
						}
					}
				}
			}
			
			return info;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads only the first firmware element in the document. With none, item(0) is null and the
	 * method returns null.
	 */
	public static SystemUpdateInfo parseSystem(byte[] response, String prefLang) {
		if (response == null) {
			return null;
		}

		try {
			SystemUpdateInfo info = new SystemUpdateInfo();

			NodeList firmwareNodesList = (NodeList) (XPathFactory.newInstance()).newXPath().evaluate("//firmware", new InputSource(new BufferedInputStream(new ByteArrayInputStream(response), response.length + 1)), XPathConstants.NODESET);
			Node firmwareRootNode = firmwareNodesList.item(0);

			NodeList firmwareChilds = firmwareRootNode.getChildNodes();

			for (int i = 0; i < firmwareChilds.getLength(); i++) {
				Node child = firmwareChilds.item(i);
				String nodeName = child.getNodeName();

				// version and url are matched ignoring case, while the other names must match
				// exactly. Unknown elements are skipped, and a later duplicate overrides an
				// earlier one.
				if (nodeName.equalsIgnoreCase("version")) {
					info.setVersion(child.getFirstChild().getNodeValue());
				}else if (nodeName.equalsIgnoreCase("url")) {
					info.setUrl(child.getFirstChild().getNodeValue());
				}else if (nodeName.equals("changes")) {
					info.setChanges(WhatsNewDialog.readChanges(child.getChildNodes(), prefLang));
				}else if (nodeName.equals("releaseDate")) {
					info.setReleaseDate(child.getFirstChild().getNodeValue());
				}else if (nodeName.equals("md5")) {
					info.setMd5(child.getFirstChild().getNodeValue());
				}else if (nodeName.equals("criticalUpdate")) {
					info.setCriticalUpdate(child.getFirstChild().getNodeValue());
				}else if (nodeName.equals("popup")) {
					info.setPopup(child.getFirstChild().getNodeValue());
				}else if (nodeName.equals("path")) {
					info.setPath(child.getFirstChild().getNodeValue());
				}
			}

			return info;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
