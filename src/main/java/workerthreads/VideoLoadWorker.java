package workerthreads;

import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.MediaListenerAdapter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.mediatool.event.IVideoPictureEvent;

import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.SwingWorker;

import valnovex.BioptigenReader;
import valnovex.Dimension2DDouble;
import valnovex.OCTVolume;

/** Extracts a series of {@link BufferedImage} objects from the first video
 * stream, when the {@link XuggleFrameListener#onVideoPicture(IVideoPictureEvent)}
 * event is triggered, placing the collected frames in the 'ArrayList<BufferedImage> loadList'.
 * 
 * It is expected that the video being loaded consists has non-grayscale color
 * encoding.
 */
public class VideoLoadWorker extends SwingWorker<OCTVolume,Integer> {
    int ind=0;
    long framelength;
    float prog=0.0f;
    
    boolean isOCT = false;
    String fileName = "";
    ArrayList<BufferedImage> loadList = new ArrayList<>();
    
    BufferedImage grayConvIm;
    ColorConvertOp op;
    IMediaReader reader;
    BioptigenReader biopReader;
    /** Constructor for class.  
     * 
     * @param fName The name of the .oct or .avi file to open and load into memory
     */
    public VideoLoadWorker(String fName) {
        fileName = fName;
        // The choice of reader goes by file extension only; any other extension leaves both
        // readers null.
        if(fileName.toLowerCase().endsWith(".oct")) {
            biopReader = new BioptigenReader(new File(fileName));
            biopReader.addPropertyChangeListener(new OctFrameListener());
        } else if(fileName.toLowerCase().endsWith(".avi")) {
            reader = ToolFactory.makeReader(fileName);
            // Frames are decoded as 3-byte BGR and turned to gray when drawn into a gray image in
            // the listener.
            reader.setBufferedImageTypeToGenerate(BufferedImage.TYPE_3BYTE_BGR);
            reader.addListener(new XuggleFrameListener());
        }
    }
    
    /** Loads all frames of the file into an {@link OCTVolume}. While this
     * occurs the progress associated with this class is updated.
     * 
     */
    @Override
    protected OCTVolume doInBackground() throws Exception {
        setProgress((int)prog);
        if(fileName.toLowerCase().endsWith(".oct")) {
        	loadList = biopReader.readVolume();
        	Dimension2DDouble ratio = biopReader.getScanDim();
        	isOCT = true;
        	return new OCTVolume(loadList,ratio);
        } else if(fileName.toLowerCase().endsWith(".avi")) {
        	// One packet is read first so the stream is open before its duration is read as the
        	// progress total.
        	reader.readPacket();
        	framelength = reader.getContainer().getStream(0).getDuration();
        	
        	while(reader.readPacket() == null);
        	reader.close();
        	
        	return new OCTVolume(loadList);
        }
        
        // Reached for any other extension, so an empty volume is returned.
        return new OCTVolume(loadList);
    }

    /**
     * After a frame is read this class places the data into a 
     * {@link BufferedImage}, updates the progress on the {@link VideoLoadWorker},
     * and then adds the {@link BufferedImage} to the {@link VideoLoadWorker#loadList}
     */
    class XuggleFrameListener extends MediaListenerAdapter {
        public void onVideoPicture(IVideoPictureEvent evt) {
            grayConvIm = new BufferedImage(evt.getImage().getWidth(),
                    evt.getImage().getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            java.awt.Graphics g = grayConvIm.getGraphics();
            g.drawImage(evt.getImage(), 0, 0, null);
            g.dispose();
            // framelength is the stream duration in its time base, not always a frame count, so
            // progress can stray from 100 at the end.
            prog = 100*((float)ind/(float)framelength);
            setProgress(Math.round(prog));
            loadList.add(grayConvIm);
            ind++;
        }
    }
    
    /**
     * Forwards the progress of the {@link BioptigenReader} to the
     * {@link VideoLoadWorker} progress.
     */
    class OctFrameListener implements PropertyChangeListener {
    	int ind = 0;

        @Override
		public void propertyChange(PropertyChangeEvent evt) {
            if ("progress".equals(evt.getPropertyName())) {
                ind = (int) evt.getNewValue();
                // Scales the reader's frame count to a 0 to 100 value, e.g. frame 30 of 120 gives
                // 25.
                prog = 100.0f*ind/biopReader.getFrameLength();
                setProgress(Math.round(prog));
            }
		}
    }

	/** Determine if this loaded a OCT series
	 * 
	 * @return (true) is OCT (false) not OCT.
	 */
	public boolean isOCT() {
		return isOCT;
	}
}
