package valnovex;

import errorpane.ErrorPane;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a Bioptigen OCT volume file into a list of frame images.
 */
public class BioptigenReader {
	
	// SKIP VALUES FOR CROPPING THE IMAGE/FRAME OUTPUT
	/**
	 * Rows to skip (top) for cropping image reading
	 */
	private static final int IMAGE_HEIGHT_CROP_MIN = 0;
	/**
	 * Rows to skip (bottom) for cropping image reading
	 */
	private static final int IMAGE_HEIGHT_CROP_MAX = 1000;
	
	// HEADER FIELDS
	long frameCount = 1;
	long lineCount = 0;
	long lineLength = 0;
	long sampleFormat = 0;
	String description = "";
	double xMin = 0;
	double xMax = 0;
	String xCaption = "";
	double yMin = 0;
	double yMax = 0;
	String yCaption = "";
	long scanType = 0;
	double scanDepth = 0;
	double scanLength = 0;
	double azScanLength = 0;
	double elScanLength = 0;
	double objectDistance = 0;
	double scanAngle = 0;
	long scans = 0;
	long frames = 0;
	long framesPerVol = 0;
	long dopplerFlag = 0;
	int config = 0;
	
	RandomAccessFile fRead;
	
	ArrayList<BufferedImage> octVol;
	
	//Propertychange
	private PropertyChangeSupport progChange = new PropertyChangeSupport(this);
	
	/**
	 * @param fname the OCT file to read
	 */
	public BioptigenReader(File fname) {
		/**
		 * 1. open RandomAccessFile at fname
		 * 2. read header information (cstyle binary read)
		 * 3. read data
		 */
		try{
		// On failure fRead stays null and readVolume returns no frames.
		fRead = new RandomAccessFile(fname, "r");
		}
		catch(FileNotFoundException ex){
			ErrorPane.getInstance().addCritErr("File not found or I/O Error!");
			System.out.println("File not found!");
		}
		
	}
	
	/**
	 * Header must be parsed before data, since readData sizes frames and images from frameCount,
	 * lineCount and lineLength.
	 */
	public ArrayList<BufferedImage> readVolume(){
		if(fRead == null){//the constructor has reported the missing file
			return new ArrayList<BufferedImage>();
		}
		this.readHeader();
		System.out.println("Finished reading header...");
		this.readData();
		System.out.println("Done reading data!");
		return this.octVol;
	}
	
	/**
	 * Header is a sequence of entries: 32-bit key length, key bytes, 32-bit data length, then the
	 * value. The first entry is read and discarded before the loop; the loop ends at the first key
	 * it does not recognise.
	 */
	private void readHeader(){//get header information
		long magicNumber = 0;
		int versionNumber = 0;//16 bit
		long keyLength = 0; //32 bit
		long dataLength = 0;//32 bit
		boolean headerDone = false;
		
		byte[] shortbuf = new byte[2];
		byte[] intbuf = new byte[4];
		byte[] doublebuf = new byte[8];
		
		try{
		fRead.read(intbuf); //magic number
		magicNumber = uintConvert(intbuf,false);
		fRead.read(shortbuf);
		versionNumber = ushortConvert(shortbuf,false);
		fRead.read(intbuf);
		keyLength = uintConvert(intbuf,false);
		
		/**
		 * Cstyle byte array reading
		 */
		byte[] charbuf = new byte[checkedLength(keyLength)];
		
		fRead.read(charbuf);
		String key = byteToString(charbuf);
		fRead.read(intbuf); //re-read datalength
		dataLength = uintConvert(intbuf,false);
		
		while(!headerDone){// while header is not done (not reached frame data)
			
			fRead.read(intbuf); //re-read keylength
			keyLength = uintConvert(intbuf,false);
			charbuf = new byte[checkedLength(keyLength)];
			fRead.read(charbuf);
			key = byteToString(charbuf);
			fRead.read(intbuf); //re-read datalength
			dataLength = uintConvert(intbuf,false);
			
			if(key.equals("FRAMECOUNT")){
				//if there are multiple frames
				fRead.read(intbuf);
				frameCount = uintConvert(intbuf,false); //get # of frames
			}else if(key.equals("LINECOUNT")){
				//#of lines (length of each image)
				fRead.read(intbuf);
				lineCount = uintConvert(intbuf,false);
			}else if(key.equals("LINELENGTH")){
				//length of each line
				fRead.read(intbuf);
				lineLength = uintConvert(intbuf,false);				
			}else if(key.equals("SAMPLEFORMAT")){
				//data format of samples
				fRead.read(intbuf);
				sampleFormat = uintConvert(intbuf,false);
			}else if(key.equals("DESCRIPTION")){
				//charbuf is currently (int) dataLength in LENGTH!
				charbuf = new byte[checkedLength(dataLength)];
				fRead.read(charbuf);
				description = byteToString(charbuf);
			}else if(key.equals("XMIN")){
				fRead.read(doublebuf);
				xMin = longToDouble(doublebuf,false);
			}else if(key.equals("XMAX")){
				fRead.read(doublebuf);
				xMax = longToDouble(doublebuf,false);
			}else if(key.equals("XCAPTION")){
				charbuf = new byte[checkedLength(dataLength)];
				fRead.read(charbuf);
				xCaption = byteToString(charbuf);
			}else if(key.equals("YMIN")){
				fRead.read(doublebuf);
				yMin = longToDouble(doublebuf,false);
			}else if(key.equals("YMAX")){
				fRead.read(doublebuf);
				yMax = longToDouble(doublebuf,false);				
			}else if(key.equals("YCAPTION")){
				charbuf = new byte[checkedLength(dataLength)];
				fRead.read(charbuf);
				yCaption = byteToString(charbuf);
			}else if(key.equals("SCANTYPE")){
				fRead.read(intbuf);
				scanType = uintConvert(intbuf,false);				
			}else if(key.equals("SCANDEPTH")){
				fRead.read(doublebuf);
				scanDepth = longToDouble(doublebuf,false);				
			}else if(key.equals("SCANLENGTH")){
				fRead.read(doublebuf);
				scanLength = longToDouble(doublebuf,false);				
			}else if(key.equals("AZSCANLENGTH")){
				fRead.read(doublebuf);
				azScanLength = longToDouble(doublebuf,false);				
			}else if(key.equals("ELSCANLENGTH")){
				fRead.read(doublebuf);
				elScanLength = longToDouble(doublebuf,false);				
			}else if(key.equals("OBJECTDISTANCE")){
				fRead.read(doublebuf);
				objectDistance = longToDouble(doublebuf,false);				
			}else if(key.equals("SCANANGLE")){
				fRead.read(doublebuf);
				scanAngle = longToDouble(doublebuf,false);				
			}else if(key.equals("SCANS")){
				fRead.read(intbuf);
				scans = uintConvert(intbuf,false);				
			}else if(key.equals("FRAMES")){
				fRead.read(intbuf);
				frames = uintConvert(intbuf,false);				
			}else if(key.equals("FRAMESPERVOLUME")){
				fRead.read(intbuf);
				framesPerVol = uintConvert(intbuf,false);				
			}else if(key.equals("DOPPLERFLAG")){
				fRead.read(intbuf);
				dopplerFlag = uintConvert(intbuf,false);				
			}else if(key.equals("CONFIG")){
				//skip...
				charbuf = new byte[checkedLength(dataLength)];
				fRead.read(charbuf);
			}else{//header is done
				headerDone = true;
			}
		}
		}catch(IOException ex){
			ErrorPane.getInstance().addCritErr("I/O Error loading header information!");
			try{
				fRead.close();
			}
			catch(IOException exc){
				ErrorPane.getInstance().addCritErr("Error closing file! (header load failed)");
			}
		}
		finally{
			
			System.out.println("Frame Count: "+frameCount);
			System.out.println("Line Count: "+lineCount);
			System.out.println("Line Length: "+lineLength);
			System.out.println("Sample Format: "+sampleFormat);
			System.out.println("Description: "+description);
			System.out.println("xMin: "+xMin);
			System.out.println("xMax: "+xMax);
			System.out.println("xCaption: "+xCaption);
			System.out.println("yMin: "+yMin);
			System.out.println("yMax: "+yMax);
			System.out.println("yCaption: "+yCaption);
			System.out.println("Scan Type: "+scanType);
			System.out.println("Scan Depth: "+scanDepth);
			System.out.println("Scan Length: "+scanLength);
			System.out.println("AZ Scan Length: "+azScanLength);
			System.out.println("EL Scan Length: "+elScanLength);
			System.out.println("Object Distance: "+objectDistance);
			System.out.println("Scan Angle: "+scanAngle);
			System.out.println("Scans: "+scans);
			System.out.println("Frames: "+frames);
			System.out.println("Frames Per Volume: "+framesPerVol);
			System.out.println("Doppler Flag: "+dopplerFlag);
			System.out.println("Config: "+config);
			
			try {
				// The header ends with a uint32 0, read as an empty key whose data length was the
				// first frame's key length; stepping back 4 bytes puts readData on that key length.
				fRead.seek(fRead.getFilePointer()-4);
			} catch (IOException ex) {
				ErrorPane.getInstance().addCritErr("Error loading header! (Seek rewind failed)");
			}
		}
	}
	
	private void readData(){
		long keyLength = 0; //32 bit
		long dataLength = 0;//32 bit
		boolean frameFlag = false;//Tells if you've reached the end of the image/frame
		
		byte[] shortbuf = new byte[2];
		byte[] intbuf = new byte[4];
		long[] frameLines;
		octVol = new ArrayList<BufferedImage>();
		
		AffineTransform tx = new AffineTransform();
		
		try{
		long fileLength = fRead.length();
		// Each frame needs at least one byte, so a count larger than the remaining bytes is
		// rejected before allocating frameLines.
		if(frameCount > Integer.MAX_VALUE || frameCount > fileLength - fRead.getFilePointer()){
			throw new IOException("Frame count exceeds file size");
		}
		// Each pixel takes 2 bytes, so lineCount*lineLength*2 must fit in the file; dividing
		// avoids long overflow. Example: 1000 lines of 1024 samples need 2,048,000 bytes.
		if(lineCount > fileLength || lineLength > fileLength
				|| (lineCount != 0 && lineLength > fileLength / (2*lineCount))){
			throw new IOException("Frame dimensions exceed file size");
		}
		frameLines = new long[(int)frameCount];
		//we should be at the beginning of the frame-based data...
		for(int i = 0;i<frameCount;i++){
			
			// Width is lineCount and height lineLength: each A-line becomes one image column.
			BufferedImage tmpImg = new BufferedImage((int)lineCount, (int)lineLength, BufferedImage.TYPE_BYTE_GRAY);
			
			fRead.read(intbuf);
			keyLength = uintConvert(intbuf, false);
			byte[] charbuf = new byte[checkedLength(keyLength)];
			fRead.read(charbuf);
			String key = byteToString(charbuf);
			fRead.read(intbuf); //re-read datalength
			dataLength = uintConvert(intbuf,false);
			// Only a FRAMEDATA entry starts a frame; otherwise the frame yields no image but still
			// counts toward progress.
			if(key.equals("FRAMEDATA")){
			//continue parsing until the frame's entries are exhausted
			while(!frameFlag){
				fRead.read(intbuf);
				keyLength = uintConvert(intbuf, false);
				charbuf = new byte[checkedLength(keyLength)];
				fRead.read(charbuf);
				key = byteToString(charbuf);
				fRead.read(intbuf); //re-read datalength
				dataLength = uintConvert(intbuf,false);
				
				if(key.equals("FRAMESAMPLES")){
					//After reading keylength, keyname, datalength
					//main data is next...
					if(frameLines[i]==0){//standard frame (image)
						byte[] framebuf = new byte[checkedLength(dataLength)];
						fRead.read(framebuf);
						//2 bytes == 1 pixel
						ushortToBufferedIm(framebuf, tmpImg.getRaster());
					}
					else{//frame line count given: size from lineLength * frameLines
						// Two bytes per sample: e.g. 1024 samples by 500 lines gives 1,024,000
						// bytes.
						byte[] framebuf = new byte[checkedLength(2*lineLength*frameLines[i])];
						fRead.read(framebuf);
						ushortToBufferedIm(framebuf, tmpImg.getRaster());
					}
					// Getting a full-size subimage shares the raster, so the list holds the same
					// pixels as tmpImg.
					octVol.add(tmpImg.getSubimage(0, 0, tmpImg.getWidth(), tmpImg.getHeight()));
					//adds a buffered image representing a frame/slice to the volume list
				}
				else if(key.equals("FRAMEDATETIME")){
					int skipAmt = (int) dataLength;
					// This mask is applied to an int, so it does not change the value; a data
					// length above Integer.MAX_VALUE stays negative.
					skipAmt &= 0x00000000FFFFFFFFL;
					fRead.skipBytes(skipAmt);
				}
				else if(key.equals("FRAMETIMESTAMP")){
					fRead.skipBytes(8);
				}
				else if(key.equals("FRAMELINES")){
					fRead.read(intbuf);
					frameLines[i] = uintConvert(intbuf,false);
				}
				else if(key.equals("DOPPLERSAMPLES")){
					// Doppler samples are sized as FRAMESAMPLES: by dataLength, or by FRAMELINES
					// when that was read first.
					fRead.skipBytes((int)(frameLines[i]==0? dataLength : 2*lineLength*frameLines[i]));
				}
				else{//finished frame reading
					try {
						// A frame ends with a uint32 0, read as an empty key; as in the header,
						// the rewind puts the next frame on its key length.
						fRead.seek(fRead.getFilePointer()-4);//rewind 4 bytes
					} catch (IOException ex) {
						ErrorPane.getInstance().addCritErr("Error loading data! (Seek rewind failed)");
					}
					frameFlag = true;
				}
			}
			}
			// Reset so the next frame's inner loop runs.
			frameFlag = false;
			
			//updateProgress
			progChange.firePropertyChange("progress", i, i+1);
		}
		
		} catch (IOException ex) {
			Logger.getLogger(BioptigenReader.class.getName()).log(Level.SEVERE, null, ex);
			ErrorPane.getInstance().addCritErr("I/O Error loading frame data!");
		}
		finally{
		try{
			fRead.close();
		}
		catch(IOException ex){
			ErrorPane.getInstance().addCritErr("Error closing file! (header load failed)");
		}	
		}
	}
	
	/**
	 * Guards every allocation from a file length field: rejects negative, over-int, or
	 * longer-than-remaining values so a corrupt field throws instead of allocating huge arrays.
	 */
	private int checkedLength(long length) throws IOException {
		if(length < 0 || length > Integer.MAX_VALUE
				|| length > fRead.length() - fRead.getFilePointer()){
			throw new IOException("Field length " + length + " exceeds remaining file size");
		}
		return (int) length;
	}
	
	/**
	 * Samples are laid out line by line: index i is sample i%lineLength of line i/lineLength, and
	 * the sample axis is flipped so sample 0 lands at the bottom row.
	 */
	private void ushortToBufferedIm(byte[] buf, WritableRaster raster){
		byte[] tmpbuf = new byte[2];
		double[] shortBuf = new double[buf.length/2];
		
		// minVal starts at the largest 16-bit sample, so any sample lowers it.
		double minVal = 0xFFFF;
		double maxVal = 0x00;
		
		int row = 0;
		int col = 0;
		int ind = 0;
		for(int i = 0;i+1<buf.length;i+=2){
			tmpbuf[0] = buf[i];
			tmpbuf[1] = buf[i+1];
			shortBuf[ind] = ushortConvert(tmpbuf, false);
			maxVal = shortBuf[ind]>maxVal? shortBuf[ind]:maxVal;
			minVal = shortBuf[ind]<minVal? shortBuf[ind]:minVal;
			ind++;
		}
		
		for(int i = 0; i<shortBuf.length; i++){ 
			col = (int) (i%lineLength);
			row = (int) (i/lineLength);
			col = (int)(lineLength-col-1); //flip
			// Stops at the raster edge so oversized frame data is dropped rather than written out
			// of bounds.
			if(row >= raster.getWidth() || col >= raster.getHeight()){
				break;
			}
			
			// Values are scaled to 0..255 over the frame's own range; e.g. min 100, max 1100,
			// sample 600 gives 255*500/1000 = 127. A flat frame divides 0 by 0 and gives 0.
			raster.setSample(row, col, 0, (int)(255*(shortBuf[i]-minVal)/(maxVal-minVal)));
		}
	}
	
	/**
	 * Assembles 8 little-endian bytes into IEEE 754 bits; the bigendian flag is not used.
	 */
	private double longToDouble(byte[] buf, boolean bigendian){
		//IEEE 754
		long predoubleLong = 0;
		double output = 0;
		
		long firstByte = 0;
		long secondByte = 0;
		long thirdByte = 0;
		long fourthByte = 0;
		long fifthByte = 0;
		long sixthByte = 0;
		long seventhByte = 0;
		long eighthByte = 0;
		
		// Masking with 0xFF stops sign extension of negative bytes before shifting.
		firstByte = (0x00000000000000FF & buf[0]);
		secondByte = (0x00000000000000FF & buf[1]);
		thirdByte = (0x00000000000000FF & buf[2]);
		fourthByte = (0x00000000000000FF & buf[3]);		
		fifthByte = (0x00000000000000FF & buf[4]);
		sixthByte = (0x00000000000000FF & buf[5]);
		seventhByte = (0x00000000000000FF & buf[6]);
		eighthByte = (0x00000000000000FF & buf[7]);
				
		//little-endian
		predoubleLong = (eighthByte << 56 
				| seventhByte << 48
				| sixthByte << 40
				| fifthByte << 32
				| fourthByte << 24
				| thirdByte << 16
				| secondByte << 8
				| firstByte) & 0xFFFFFFFFFFFFFFFFL;
		output = Double.longBitsToDouble(predoubleLong);
		return output;
	}
	
	private String byteToString(byte[] buf){
		String str;
		try{
			// Key comparisons above rely on exact strings, so a key with trailing padding or a NUL
			// would not match.
			str = new String(buf,"UTF8");
		}
		catch(UnsupportedEncodingException ex){
			str = "";
			ErrorPane.getInstance().addWarnErr("Unable to properly encode string header to ASCII (UTF-8).");
		}
		return str;
	}
	
	private int ushortConvert(byte[] buf, boolean bigEndian){
		int unsignedshort = 0;
		int firstByte = 0;
		int secondByte = 0;
		
		firstByte = (0x000000FF & buf[0]);
		secondByte = (0x000000FF & buf[1]);
		
		//little-endian
		unsignedshort = (secondByte << 8
				| firstByte);
		return unsignedshort;
	}
	
	/**
	 * Little-endian unsigned 32-bit; the final mask keeps values at or above 2^31 positive in the
	 * long, e.g. bytes FF FF FF FF give 4294967295. The bigEndian flag is not used.
	 */
	private long uintConvert(byte[] buf, boolean bigEndian){
		long unsignedint = 0;
		int firstByte = 0;
		int secondByte = 0;
		int thirdByte = 0;
		int fourthByte = 0;
		
		firstByte = (0x000000FF & buf[0]);
		secondByte = (0x000000FF & buf[1]);
		thirdByte = (0x000000FF & buf[2]); // int 0-255
		fourthByte = (0x000000FF & buf[3]);
					
		//little-endian
		unsignedint = (fourthByte << 24
				| thirdByte << 16
				| secondByte << 8
				| firstByte) & 0x00000000FFFFFFFFL;
		return unsignedint;
	}
	
	/**
	 * Only meaningful after readVolume has parsed the header; before that it returns 1.
	 */
	public int getFrameLength(){
		return (int) this.frameCount;
	}
	
	public Dimension2DDouble getScanDim(){
		return new Dimension2DDouble(this.azScanLength, this.elScanLength);
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
        progChange.addPropertyChangeListener(listener);
    }

    
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        progChange.removePropertyChangeListener(listener);
    }
    
	public static void main(String[] args){
		BioptigenReader test = new BioptigenReader(new File("/home/example/Desktop/sample_volume.oct"));
		test.addPropertyChangeListener(new PropertyChangeListener(){

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if ("progress".equals(evt.getPropertyName())) {
					System.out.println("Frame Progress Update: "+evt.getNewValue());
				}
			}
			
		});
		
		test.readVolume();
	}
}
