package valnovex;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 *
 * This is main runner class to start the all-Java ValnoVex
 *
 */
public class ValnoVex {
	
	/**
	 * This is the main runner of the ValnoVex java application.
	 * @param args n/a
	 */
	public static void main ( String[] args ) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException | UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
		
		// Create Properties
		Properties prop = new Properties();
		
		File f = new File("colors.properties");
		
		// Defaults are written only when the file is missing; an existing file is never updated
		// with new keys.
		if (!f.isFile()) {
			
			try (OutputStream output = new FileOutputStream(f)) {

				// set the properties value
				prop.setProperty("crosshairy", '#' + String.format("%06x", new Color(57,149,255,255).getRGB() & 0x00FFFFFF)); // normal blue
				prop.setProperty("crosshairx", '#' + String.format("%06x", Color.orange.getRGB() & 0x00FFFFFF));
				prop.setProperty("points", '#' + String.format("%06x", new Color(248,187,0,255).getRGB() & 0x00FFFFFF)); // normal yellow
				prop.setProperty("contourdefault", '#' + String.format("%06x", new Color(0,0,255,200).getRGB() & 0x00FFFFFF)); // normal blue
				
				prop.setProperty("segmentA", "#0000FF"); // blue
				prop.setProperty("segmentB", "#66FF66"); // green-ish
				prop.setProperty("segmentC", "#FF9933"); // orange-ish
				prop.setProperty("segmentD", "#BC65DA"); // purple-ish
				
				prop.setProperty("heatmap-high", '#' + String.format("%06x", Color.orange.getRGB() & 0x00FFFFFF));
				prop.setProperty("heatmap-low", '#' + String.format("%06x", Color.blue.getRGB() & 0x00FFFFFF));

				// save properties to f
				prop.store(output, null);

			} catch (IOException io) {
				io.printStackTrace();
			}

		}
		new OCT_Viewer();
	}
	
	/**
	 * An alternate runner class to start the ValnoVex. This can be used for including the ValnoVex in other projects.
	 */
	public static void run() {
		new OCT_Viewer();
	}
}
