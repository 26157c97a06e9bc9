package com.caltaren.app.utils.updater;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

public class WhatsNewDialog {

	/**
	 * Reads the children of a &lt;changes&gt; element, one line per child element, e.g.
	 * &lt;change lang="en"&gt;Faster guide&lt;/change&gt;. A child whose lang attribute differs
	 * from lang is skipped; a child without one is read for every language.
	 */
	public static List<String> readChanges(NodeList nodes, String lang) {
		List<String> changes = new ArrayList<String>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Node langAttr = node.getAttributes().getNamedItem("lang");
			if (langAttr != null && !langAttr.getNodeValue().equalsIgnoreCase(lang)) {
				continue;
			}
			String text = node.getTextContent();
			if (text != null && text.trim().length() > 0) {
				changes.add(text.trim());
			}
		}
		return changes;
	}
}
