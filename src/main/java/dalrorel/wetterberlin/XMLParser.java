package dalrorel.wetterberlin;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// downloads, caches and parses the forecast XML
public class XMLParser {

	// downloads the given url and returns its body; an HTTP error throws
	public String getXmlFromUrl(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			// Runs in finally so the connection is released also when reading the body throws.
			conn.disconnect();
		}
	} // end getXmlFromUrl

	// the cache file on the external storage
	private File cacheFile(String fileName) {
		return new File(Environment.getExternalStorageDirectory(), "boermeteo/" + fileName);
	}

	public void writeXMLToFile(Context ctx, String fileName, String xml) throws IOException {
		File file = cacheFile(fileName);
		// Creates the boermeteo folder on the first write, since Files.write throws when the
		// parent folder is missing.
		file.getParentFile().mkdirs();
		// Replaces any earlier content of the file.
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
	} // end writeXMLToFile

	public String readXMLFromFile(Context ctx, String fileName, boolean external) throws IOException {
		// A missing cache file throws NoSuchFileException.
		return new String(Files.readAllBytes(cacheFile(fileName).toPath()), StandardCharsets.UTF_8);
	} // end readXMLFromFile

	// converts the XML text to a DOM document; text that is not XML throws
	public Document getDomElement(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	} // end getDomElement

	// the text of the first element named tag below item, "" where there is none
	public String getValue(Element item, String tag) {
		// Searches all descendants in document order, not only direct children, so a nested
		// element of that name can be found.
		Node node = item.getElementsByTagName(tag).item(0);
		return (node == null) ? "" : node.getTextContent();
	} // end getValue
}
