/*
 * Fetches search completions from Google's toolbar suggestion endpoint and parses the XML reply
 * with DOM. getSuggestion returns the data attribute of each suggestion element, in document
 * order. Each factory first asks the parser to reject DOCTYPE declarations. Failures are printed,
 * not rethrown: getSuggestion returns whatever it had collected, possibly nothing, and parse
 * returns null.
 */
package com.renbevo.videodownloader.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GoogleSuggestion {

	public static List<String> getSuggestion(String sugg) throws Exception {
		List<String> list = new ArrayList<String>();
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		disableDoctype(dbf);
		HttpURLConnection conn = null;

		try {
			// The query is URL-encoded as UTF-8, and the encoded UTF-8 byte-order mark is stripped
			// so that a BOM pasted into the input never reaches the query.
			String url = "http://google.com/complete/search?output=toolbar&q="
					+ URLEncoder.encode(sugg, "utf-8").replace(	"%EF%BB%BF", "") + "&hl=en";
			
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("charset", "utf-8");
			InputStream inputs = conn.getInputStream();

			DocumentBuilder docBuilder = dbf.newDocumentBuilder();
			Document doc = docBuilder.parse(inputs);

			NodeList listOfSuggestion = doc.getDocumentElement().getElementsByTagName("suggestion");

			int totalSuggestion = listOfSuggestion.getLength();
			for (int s = 0; s < totalSuggestion; s++) {

				Element suggestion = (Element) listOfSuggestion.item(s);

				// getAttribute returns an empty string when the attribute is absent, so such an
				// element adds an empty entry to the list.
				String data = suggestion.getAttribute("data");
				list.add(data);

			}

		} catch (Exception e) {
			// A network or parse error ends the loop early; suggestions already added are still
			// returned.
			e.printStackTrace();

		} finally {
			// Disconnecting releases the connection and its response stream.
			if (conn != null) conn.disconnect();
		}
		return list;
	}

	// Reject DOCTYPE declarations where the parser supports it, to block external entities
	private static void disableDoctype(DocumentBuilderFactory dbf) {
		try {
			// If the parser doesn't recognise this feature, setFeature throws, the error is
			// printed and the factory is left unchanged.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	private static String convertStreamToString(InputStream is) {

		Charset ch = Charset.forName("UTF8");

		Log.i("ccc", "CHARSET=" + ch.displayName());

		BufferedReader reader = new BufferedReader(new InputStreamReader(is, ch));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// readLine strips line terminators, so each line is re-terminated with a newline,
				// the last one included.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	public static Document parse(String xml) {
		Document doc = null;
		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			disableDoctype(dbf);
			DocumentBuilder db = dbf.newDocumentBuilder();

			// The string is encoded to UTF-8 bytes before parsing; a build or parse failure leaves
			// doc null.
			ByteArrayInputStream encXML = new ByteArrayInputStream(xml.getBytes("UTF8"));
			doc = db.parse(encXML);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}

}
