// Stand-in for the outside tiffstacktools library (no registry serves it): writes TIFF files
// through the JDK's own TIFF ImageIO writer.
package tiffstacktools;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class TiffWriter {

	public static void writeTiffImage(File file, BufferedImage image) {
		writeTiffStack(file, Collections.singletonList(image));
	}

	/** Writes one page per image, in list order. */
	public static void writeTiffStack(File file, List<BufferedImage> images) {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		file.delete();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (BufferedImage image : images)
				writer.writeToSequence(new IIOImage(image, null, null), null);
			writer.endWriteSequence();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			writer.dispose();
		}
	}
}
