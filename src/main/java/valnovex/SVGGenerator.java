package valnovex;

import wellaLia.GradientExtensionHandler;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.JComponent;

import org.apache.batik.apps.rasterizer.DestinationType;
import org.apache.batik.apps.rasterizer.SVGConverter;
import org.apache.batik.apps.rasterizer.SVGConverterException;
import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * A class meant to assist in outputting components to SVG format. It can convert a component to PDF also.
 *
 */
public class SVGGenerator {

	/**
	 * Raised while painting to SVG or PDF, so components can choose vector drawing such as
	 * drawStringWithOutlineVector; it is reset on both success and failure.
	 */
	public static boolean isActive = false;
	
	public static void DrawComponentToSVG(JComponent c, String filename) throws IOException {
		isActive = true;
		try {
			// Get a DOMImplementation.
			String svgNS = "http://www.w3.org/2000/svg";

			DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();

			// Create an instance of org.w3c.dom.Document.
			Document doc = impl.createDocument(svgNS, "svg", null);

			// Create an instance of the SVG Generator.
			SVGGraphics2D svgGenerator = new SVGGraphics2D(doc);

			// many svgs could contain gradients so lets handle them
			svgGenerator.setExtensionHandler(new GradientExtensionHandler());
			
			// Painting into the SVG graphics records vector shapes instead of pixels.
			c.paint(svgGenerator);

			// Finally, stream out SVG to the given file.
			svgGenerator.stream(filename);
			
		} catch (Exception e) {
			isActive = false;
			throw e;
		}
		isActive = false;


	}

	public static void DrawComponentToPDF(JComponent c, String filename) throws IOException, SVGConverterException {
		
		isActive = true;
		try {
			// Get a DOMImplementation
			String svgNS = "http://www.w3.org/2000/svg";

			DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();

			// Create an instance of org.w3c.dom.Document
			Document doc = impl.createDocument(svgNS, "svg", null);

			// Create an instance of the SVG Generator
			SVGGraphics2D svgGenerator = new SVGGraphics2D(doc);
			
			// many svgs could contain gradients so lets handle them
			svgGenerator.setExtensionHandler(new GradientExtensionHandler());

			c.paint(svgGenerator);

			// Write the SVG to a temporary file
			File svgFile = File.createTempFile("graphic-", ".svg");
			// The temporary SVG is removed only when the JVM exits.
			svgFile.deleteOnExit();

			// out is closed before conversion, so the whole SVG is on disk when the converter
			// reads it.
			try (Writer out = new FileWriter(svgFile)) {
				svgGenerator.stream(out); // writes as SVG to the file stream
			}

			// convert file using the SVGConverter from batik
			File outFile = new File(filename);

			SVGConverter converter = new SVGConverter();
			// Output size follows the component's current on-screen size.
			converter.setWidth(c.getWidth());
			converter.setHeight(c.getHeight());
			converter.setDestinationType(DestinationType.PDF);

			converter.setSources(new String[]{svgFile.toString()});
			converter.setDst(outFile);

			converter.execute(); // use the Batik library to do the conversion to PDF (it automatically outputs to the PDF specified above because of the 'converter.setDst(outFile)' line
		} catch (Exception e) {
			isActive = false;
			throw e;
		}
		isActive = false;
	}
}
