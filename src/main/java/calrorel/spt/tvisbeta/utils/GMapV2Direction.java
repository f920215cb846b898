/*
 * Fetches a route between two points from the Maps directions web service as XML and turns it into
 * a list of LatLng points for drawing. getDocument builds the request and returns the parsed
 * document or null; getDirection walks its step elements in order and, for each, adds the start
 * location, the decoded points of its polyline and the end location.
 */
package calrorel.spt.tvisbeta.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.google.android.gms.maps.model.LatLng;

/**
 * Asks the directions service (XML) for a route and reads its points.
 */
public class GMapV2Direction {

	/** Null when the request or the parsing fails. */
	public Document getDocument(LatLng start, LatLng end, String mode) {
		// The mode string is appended unencoded, so it must already be a valid query value.
		String url = "http://maps.googleapis.com/maps/api/directions/xml?origin=" + start.latitude + "," + start.longitude
				+ "&destination=" + end.latitude + "," + end.longitude + "&sensor=false&units=metric&mode=" + mode;
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(15000);
			con.setReadTimeout(15000);
			InputStream in = con.getInputStream();
			// Parsed straight from the connection's stream; an HTTP error status makes
			// getInputStream throw, ending in null.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			in.close();
			return doc;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Each step's start, its decoded polyline and its end, in order; empty without a route. */
	public ArrayList<LatLng> getDirection(Document doc) {
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		if (doc == null)
			return points;
		NodeList steps = doc.getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++) {
			Element step = (Element) steps.item(i);
			points.add(location(step, "start_location"));
			// A step without a polyline element still contributes its start and end points.
			Element polyline = (Element) step.getElementsByTagName("polyline").item(0);
			if (polyline != null)
				points.addAll(decodePoly(text(polyline, "points")));
			points.add(location(step, "end_location"));
		}
		return points;
	}

	private LatLng location(Element step, String tag) {
		Element loc = (Element) step.getElementsByTagName(tag).item(0);
		// Expects lat and lng children; a missing one throws out of getDirection.
		return new LatLng(Double.parseDouble(text(loc, "lat")), Double.parseDouble(text(loc, "lng")));
	}

	private String text(Element parent, String tag) {
		return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	/** Google's encoded polyline format. */
	private ArrayList<LatLng> decodePoly(String encoded) {
		ArrayList<LatLng> poly = new ArrayList<LatLng>();
		int index = 0, lat = 0, lng = 0;
		// Each point is a pair of deltas, latitude then longitude, added to running totals in
		// units of 1e-5 degrees.
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				int b, shift = 0, result = 0;
				do {
					// Each character minus 63 gives 5 data bits plus a continuation bit 0x20;
					// chunks are joined least significant first.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// Zigzag sign decoding: result 3 gives ~1 = -2, result 4 gives 2.
				delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			// For example running totals 3850000 and -12020000 give the point 38.5, -120.2.
			poly.add(new LatLng(lat / 1E5, lng / 1E5));
		}
		return poly;
	}
}
