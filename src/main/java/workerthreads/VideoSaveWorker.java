package workerthreads;

import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.MediaListenerAdapter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IRational;

import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingWorker;

import valnovex.OCTVolume;

/** Encodes a series of {@link BufferedImage} objects, when
 * the {@link XuggleFrameListener#onVideoPicture(IVideoPictureEvent)} event is
 * triggered, creating a .avi file.
 * 
 * It is expected that the video being saved is to be stored with non-grayscale color
 * encoding to avoid any complications in decoding the .avi file.
 */
public class VideoSaveWorker extends SwingWorker<Void,Integer> {
    int ind=0, streamIndex=0;
    long framelength;
    float prog=0.0f;
    final static int OUTPUT_FRAMERATE=20;
    
    String fileName = "";
    OCTVolume vol;
    IMediaWriter writer;
    
    BufferedImage grayConvIm;
    ColorConvertOp op;
    /** Constructor for class.  
     * 
     * @param fName The name of the output .avi file
     * @param volume A reference to the volume
     */
    public VideoSaveWorker(String fName, OCTVolume volume) {
        this.fileName = fName;
        vol = volume;
        
        // Only lower- or upper-case ".avi" is accepted; any other case gets a second extension
        // added.
        if(!(fileName.endsWith(".avi") || fileName.endsWith(".AVI"))) {
            this.fileName += ".avi";
        }
        
        writer = ToolFactory.makeWriter(this.fileName);
        // Raw video at 20 frames per second, sized from the volume's frame dimensions.
        streamIndex = writer.addVideoStream(0, 0, 
        		ICodec.ID.CODEC_ID_RAWVIDEO, IRational.make(OUTPUT_FRAMERATE),
        		vol.getOCTWidth(), vol.getOCTHeight());
        writer.addListener(new XuggleFrameListener());
    }
    
    @Override
    protected Void doInBackground() throws Exception {
        setProgress((int) prog);
        // ind is advanced only by the listener; the loop depends on the writer firing
        // onVideoPicture for each encoded frame.
        while(ind<vol.numBScans) {
            grayConvIm = new BufferedImage(vol.getFrame(ind).getWidth(),
                    vol.getFrame(ind).getHeight(), BufferedImage.TYPE_3BYTE_BGR);
            // Frames are written in reverse order, from the last B-scan to the first.
            grayConvIm.getGraphics().drawImage(vol.getFrame(vol.numBScans-ind-1), 0, 0, null);
            // Timestamps are spaced 1000/20 = 50 ms apart, e.g. frame 3 is at 150 ms.
            writer.encodeVideo(streamIndex,grayConvIm,1000*ind/OUTPUT_FRAMERATE,TimeUnit.MILLISECONDS);
        }
        writer.close();
        return null;
    }

    /**
     * After a frame is encoded this class updates the progress on the
     * {@link VideoSaveWorker} and advances to the next frame.
     */
    class XuggleFrameListener extends MediaListenerAdapter {
        public void onVideoPicture(IVideoPictureEvent evt) {
            prog = 100*((float)ind/(float)vol.numBScans);
            setProgress(Math.round(prog));
            ind++;
        }
    }
}
