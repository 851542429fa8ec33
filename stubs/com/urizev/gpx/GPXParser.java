/*
 * Stand-in for the GPX parser library com.urizev.gpx (not served by any registry): parses the
 * routes of a GPX 1.0/1.1 document with the JDK's DOM parser.
 */
package com.urizev.gpx;

import com.urizev.gpx.beans.GPX;
import com.urizev.gpx.beans.Route;
import com.urizev.gpx.beans.Waypoint;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GPXParser {

	public GPX parseGPX(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(in);
		GPX gpx = new GPX();
		// Only the document's routes are read here, and only name, desc and ele of each point; the
		// library also reads waypoints and tracks, which this stub drops.
		NodeList rtes = doc.getElementsByTagNameNS("*", "rte");
		for (int i = 0; i < rtes.getLength(); i++) {
			Route route = new Route();
			for (Node n = rtes.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && "rtept".equals(n.getLocalName())) {
					route.getRoutePoints().add(parseWaypoint((Element) n));
				}
			}
			gpx.getRoutes().add(route);
		}
		return gpx;
	}

	private Waypoint parseWaypoint(Element e) {
		Waypoint w = new Waypoint();
		w.setLatitude(Double.valueOf(e.getAttribute("lat").trim()));
		w.setLongitude(Double.valueOf(e.getAttribute("lon").trim()));
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			String text = n.getTextContent().trim();
			String tag = n.getLocalName();
			if ("name".equals(tag))
				w.setName(text);
			else if ("desc".equals(tag))
				w.setDescription(text);
			else if ("ele".equals(tag) && text.length() > 0)
				w.setElevation(Double.valueOf(text));
		}
		return w;
	}
}
