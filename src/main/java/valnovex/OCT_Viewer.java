/*
 * Runs a Swing viewer for OCT volumes: a projection window carrying the menu bar, a volume window
 * showing the current frame with its contours, a vertical-slice window and windows for
 * segmentation settings. Loading, saving, projection, phase alignment, segmentation and contour
 * loading run in SwingWorkers held in fields, and listener inner classes react to their progress
 * and DONE events by updating progress widgets and panes. The outer instance holds the shared
 * state: octVol, the contours list, slicesToUpdate and flags such as initialized, globalContour
 * and segmentInProgress. init runs once on the event thread and builds every window. Most menu
 * items stay disabled until a load finishes, calls enableOCTOptions and sets initialized; after
 * that, mouse, key and menu handlers edit contours and request projection updates through
 * recalculateSVP.
 */
package valnovex;

import wellaLia.CFilters;
import wellaLia.CfgPane;
import wellaLia.ContourSelectorPane;
import wellaLia.CustomPane;
import wellaLia.SegmentGroup;
import wellaLia.workerthreads.CustomSegmentWorker;
import wellaLia.workerthreads.SegmentWorker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyEventDispatcher;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.batik.apps.rasterizer.SVGConverterException;

import velrinex.workerthreads.PhaseCorrWorker;

import tiffstacktools.TiffWriter;

import errorpane.ErrorPane;
import workerthreads.CoordLoadWorker;
import workerthreads.DispLineWorker;
import workerthreads.SVPCalcWorker;
import workerthreads.VerticalSliceWorker;
import workerthreads.VideoLoadWorker;
import workerthreads.VideoSaveWorker;

public class OCT_Viewer {
	/**
	 * viewFrame holds the projection pane in row 0 of a GridBagLayout and carries the menu bar;
	 * row 1 receives whichever progress bar, facet bar or stop button a running task adds.
	 */
	JFrame viewFrame;
	SumVolPane svpPane;
	
	JFrame expFrame;
	/**
	 * expPane shows the current frame of the volume with its contours; it is swapped out of
	 * expFrame for dispPane while display lines are edited.
	 */
	ExplorePane expPane;
	
	DisplayLinePane dispPane;
	
	/**
	 * vertFrame starts hidden; the View menu's Vertical Slices item shows it and
	 * VertSliceThreadDetector fills it.
	 */
	JFrame vertFrame;

	JFrame cfgFrame;
	/**
	 * cfgPane is built anew after each successful load, and its Start button is the one
	 * MenuListener uses to launch both base and custom segmentation.
	 */
	CfgPane cfgPane;
	
	JFrame customFrame;
	/**
	 * customPane is created on the first Custom Segmentation request and reinitialised on later
	 * ones.
	 */
	CustomPane customPane;
	
	ParameterFrame paramFrame;
	ContrastAdjusterPane contrastPane;
	
	OCTMenuBar menuBar;
	JProgressBar progBar;
	MultiProgressBar facetBar;

	/**
	 * The mouse and parameter detectors are created once in init and stay attached for the life of
	 * the panes.
	 */
	OCTMouseDetector octMD;	
	SVPMouseDetector svpMD;
	ParameterFrameDetector pfDetect;
	
	/**
	 * octVol stays null until the first load succeeds; the key dispatcher tests it before acting,
	 * and the menu items that use it stay disabled until then.
	 */
	OCTVolume octVol;
	/**
	 * The one list of contours; init hands this reference to expPane, and the workers, menus and
	 * analysis actions all index into it, so its order matters to the ContourMenu indices.
	 */
	ArrayList<svpContour> contours = new ArrayList<svpContour>();
	
	/**
	 * Count of base contours that initContours keeps at indices 0 to 3 and that
	 * startBaseSegmentation copies from the seed frame.
	 */
	public static final int TOTAL_BASE_SEGMENTS = 4;
	
	/**
	 * Replaced on each recalculation; SVPThreadDetector reads this field rather than the event
	 * source, so it acts on the newest worker only.
	 */
	SwingWorker<BufferedImage, BufferedImage> svpCalcWorker;
	SVPThreadDetector svpTD;
	/**
	 * Frame indices edited since the last finished projection; each edit appends its index, and
	 * SVPThreadDetector clears the list only after a calculation returns a result, so a cancelled
	 * run's slices are carried into the next one.
	 */
	List<Integer> slicesToUpdate = new ArrayList<Integer>();
	
	SwingWorker<svpContour, Integer> coordLoadWorker;
	LoadCoordThreadDetector loadCoordTD;
	
	SwingWorker<OCTVolume, Integer> vidImpWorker;
	LoadVidThreadDetector loadVidTD;
	
	SwingWorker<Void, Integer> vidExpWorker;
	SaveVidThreadDetector saveVidTD;
	
	SwingWorker<Void, Void> pcwBackCorr;
	/**
	 * Frames the backward worker is to correlate, from the current frame down to 0.
	 */
	LinkedBlockingDeque<Integer> backFrameQueue;
	
	SwingWorker<Void, Void> pcwForCorr;
	/**
	 * Frames the forward worker is to correlate, from the current frame up to the last one.
	 */
	LinkedBlockingDeque<Integer> forFrameQueue;
	/**
	 * One detector serves both directions; a worker field left null means that direction was not
	 * started.
	 */
	PhaseCorrThreadDetector phaseCorrTD;
	
	SwingWorker<BufferedImage, BufferedImage> vertSliceWorker;
	
	/**
	 * The projection pane's starting side in pixels, also the offset used to place expFrame beside
	 * viewFrame and vertFrame below it.
	 */
	public static final int SVP_WINDOW_SIZE = 640;
	private static final Dimension SVP_WINDOW_DIMENSION = 
			new Dimension(SVP_WINDOW_SIZE, SVP_WINDOW_SIZE);
	private static final int OCT_VOLUME_WINDOW_WIDTH = 640;
	private static final int OCT_VOLUME_WINDOW_HEIGHT = 480;
	/**
	 * Width added to expPane when contour labels are shown.
	 */
	public static final int OCT_LABEL_WIDTH = 100;
	private static final Dimension OCT_WINDOW_DIMENSION = 
			new Dimension(OCT_VOLUME_WINDOW_WIDTH, OCT_VOLUME_WINDOW_HEIGHT);

	/**
	 * Direction codes handed to PhaseCorrWorker.
	 */
	private static final int PHASE_ALIGN_FORWARD = 1;
	private static final int PHASE_ALIGN_BACKWARD = -1;

	
	/**
	 * Colours used by default; init replaces them from colors.properties when that file loads.
	 */
	public static Color blueCross = new Color(57, 149, 255, 255);
	public static Color orangeCross = Color.orange;
	public static Color pointColor = new Color(248, 187, 0, 255);
	public static Color defaultContour = new Color(0, 0, 255, 200);

	/**
	 * False until a volume loads; recalculateSVP does nothing while it is false, since
	 * svpCalcWorker is still null then.
	 */
	boolean initialized;
	/**
	 * globalContour, set from the Edit menu's Global item, makes point edits go through the
	 * contour's global methods and triggers a full projection rather than a per-slice one.
	 */
	boolean showcross, globalContour;
	/**
	 * Set when a segmentation worker reports threadstart and cleared when the run ends; it blocks
	 * a second segmentation and keeps smoothing out of the undo record.
	 */
	boolean segmentInProgress;
	/**
	 * While true, a drag on the projection pane draws a smoothing rectangle instead of moving the
	 * crosshair.
	 */
	boolean smoothingToolActive = false;
	/**
	 * Set just before a CoordLoadWorker starts and read when it finishes, to name the loaded
	 * contour.
	 */
	String lastLoadedContourName="Loaded Contour";
	
	/**
	 * Start directory for file choosers, updated after each load or save; reInitPanes reads its
	 * name for the window title.
	 */
	File currentPath;
	
	/**
	 * Swing components are built later on the event dispatch thread; the constructor only sets the
	 * two flags and queues init.
	 */
	public OCT_Viewer(){
		initialized = false;
		globalContour = false;
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				init();
			}
		});
	}
	/**
	 * Lets anonymous classes pass this viewer to applyFilter.
	 */
	public OCT_Viewer getThis(){
		return this;
	}
	
	/**
	 * Builds the frames, panes, menus and listeners once; everything tied to a volume waits for
	 * LoadVidThreadDetector.
	 */
	private void init(){
		Properties prop = new Properties();
		InputStream input = null;
		try {
			// A missing file throws FileNotFoundException, an IOException, so the default colours
			// stay; when present, the file must hold all four keys as strings Color.decode
			// accepts, because only IOException is caught.
			input = new FileInputStream("colors.properties");

			// load a properties file
			prop.load(input);

			// get the property value and print it out
			System.out.println("Properties Loaded: \n" + prop.entrySet());
			blueCross = Color.decode(prop.getProperty("crosshairy"));
			orangeCross = Color.decode(prop.getProperty("crosshairx"));
			pointColor = Color.decode(prop.getProperty("points"));
			defaultContour = Color.decode(prop.getProperty("contourdefault"));
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		GridBagConstraints c = new GridBagConstraints();
		// paramFrame hides rather than closes; its listener also clears the Thickness check box so
		// the menu matches the window.
		paramFrame = new ParameterFrame("Parameters");
		paramFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		paramFrame.setVisible(false);
		paramFrame.addWindowListener(new WindowListener(){
			public void windowOpened(WindowEvent e) {}
			public void windowClosing(WindowEvent e) {
				paramFrame.setVisible(false);
				// menuBar is assigned later in init; this handler only runs on a window event,
				// after init has finished.
				menuBar.thickness.setState(false);
			}
			public void windowClosed(WindowEvent e) {
				menuBar.thickness.setState(false);
			}
			public void windowIconified(WindowEvent e) {}
			public void windowDeiconified(WindowEvent e) {}
			public void windowActivated(WindowEvent e) {}
			public void windowDeactivated(WindowEvent e) {}});
		
		// The projection window's left edge sits one window width left of screen centre and the
		// window is centred vertically; on a 1920 by 1080 screen that is x = 960 - 640 = 320 and y
		// = 540 - 320 = 220, so expFrame starts at x = 960 and vertFrame at y = 860.
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		Point windowPoint = new Point(50, 50);

		windowPoint.x = (screenDim.width/2)-SVP_WINDOW_SIZE;
		windowPoint.y = (screenDim.height/2)-(SVP_WINDOW_SIZE/2);

		// One MainWindowDetector serves all three frames and tells vertFrame apart by the event
		// source.
		WindowListener mwd = new MainWindowDetector();
		
		viewFrame = new JFrame("Sum Volume Projection Viewer");
		// Closing does nothing by itself so the detector can ask before exiting.
		viewFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		viewFrame.addWindowListener(mwd);		
		viewFrame.setLayout(new GridBagLayout());
		viewFrame.setLocation(windowPoint);
		viewFrame.setBackground(Color.LIGHT_GRAY);
		viewFrame.setResizable(false);

		expFrame = new JFrame("OCT Volume Viewer");
		expFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		expFrame.addWindowListener(mwd);
		expFrame.setLocation((viewFrame.getLocation().x+SVP_WINDOW_SIZE), viewFrame.getLocation().y);
		expFrame.setLayout(new BorderLayout());
		expFrame.setBackground(Color.LIGHT_GRAY);
		expFrame.setResizable(false);
		
		vertFrame = new JFrame("Vertical Viewer");
		// vertFrame hides on close, and the detector unchecks the View menu item.
		vertFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		vertFrame.addWindowListener(mwd);
		vertFrame.setLocation(viewFrame.getLocation().x, (viewFrame.getLocation().y+SVP_WINDOW_SIZE));
		vertFrame.setBackground(Color.LIGHT_GRAY);
		vertFrame.setResizable(false);
		
		// The menu bar is built before dispPane and the detectors, because dispPane's finish
		// button and other listeners route through its MenuListener.
		menuBar = new OCTMenuBar();		
		expPane = new ExplorePane();
		expPane.setPreferredSize(OCT_WINDOW_DIMENSION);
		expPane.setMinimumSize(OCT_WINDOW_DIMENSION);
		expPane.setContours(contours);
		dispPane = DisplayLinePane.getInstance();
		dispPane.getFinishButton().addActionListener(menuBar.menuList);
		
		// octVol is still null here; the pane gets its frame count and image when a load finishes.
		svpPane = new SumVolPane(octVol);
		svpPane.setPreferredSize(SVP_WINDOW_DIMENSION);
		svpPane.setMinimumSize(SVP_WINDOW_DIMENSION);
		
		viewFrame.setJMenuBar(menuBar);
		
		octMD = new OCTMouseDetector();
		svpMD = new SVPMouseDetector();
		loadCoordTD = new LoadCoordThreadDetector();
		loadVidTD = new LoadVidThreadDetector();
		saveVidTD = new SaveVidThreadDetector();
		svpTD = new SVPThreadDetector();
		pfDetect = new ParameterFrameDetector();
		phaseCorrTD = new PhaseCorrThreadDetector();
		
		// The slider drives expPane's contour thickness through ParameterFrameDetector.
		paramFrame.thicknessSlider.addChangeListener(pfDetect);
		expPane.addMouseListener(octMD);
		expPane.addMouseMotionListener(octMD);
		expPane.addMouseWheelListener(octMD);
		
		svpPane.addMouseListener(svpMD);
		svpPane.addMouseMotionListener(svpMD);
		svpPane.addMouseWheelListener(svpMD);
		
		// The projection pane spans both columns of row 0; row 1 is left for progress widgets,
		// with the stop button taking column 1.
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.weightx = 0.5;
		c.weighty = 0.5;
		c.gridx = 0;
		c.gridy = 0;
		viewFrame.add(svpPane, c);
		expFrame.add(expPane, BorderLayout.CENTER);
		expFrame.pack();
		expFrame.setVisible(true);
		viewFrame.pack();
		viewFrame.setVisible(true);

		// Registered with the global focus manager, the dispatcher sees key events for every
		// window of the application before their components do.
		KeyEventDispatcher dispatcher = new CKeyEventDispatcher();
		DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(dispatcher);
	}
	/**
	 * Sizes the panes to the loaded volume: expPane gets the label strip added, so a 512 by 400
	 * frame with labels shown becomes 612 by 400, and the projection pane's preferred height is
	 * the scan height in pixels with a square minimum. octVol and currentPath must already be set.
	 */
	private void reInitPanes(){
		Dimension d = octVol.getDimension();
		Dimension octD = new Dimension(d.width+getLabelWidth(), d.height);
		// expPane is removed and re-added so expFrame lays it out with its new sizes before pack.
		expFrame.remove(expPane);
		expPane.setPreferredSize(octD);
		expPane.setMinimumSize(octD);
		svpPane.setPreferredSize(new Dimension(d.width, octVol.getScanHeightInPix()));
		svpPane.setMinimumSize(new Dimension(d.width, d.width));

		expFrame.add(expPane);
		viewFrame.pack();
		expFrame.pack();	
		menuBar.refreshContourMenu();
		viewFrame.setTitle("SVP Viewer - Editing: " + currentPath.getName() + " -");
	}
	
	/**
	 * Starts a new SVPCalcWorker thread using the whole range of frames 
	 * in octVol and the currently active svpContour.
	 */
	public void recalculateSVP(){
		// Runs only after a load; a worker that is STARTED is cancelled and replaced and one that
		// is DONE is replaced, while a worker still PENDING after execute keeps running and this
		// request is dropped.
		if(initialized){
			if(svpCalcWorker.getState() == SwingWorker.StateValue.STARTED){
				// The cancelled worker still notifies svpTD, but the detector checks the field,
				// which now names the replacement.
				svpCalcWorker.cancel(true);
				svpCalcWorker = new SVPCalcWorker(octVol, expPane.getContour());
				svpCalcWorker.addPropertyChangeListener(svpTD);
				svpCalcWorker.execute();
			}
			else if(svpCalcWorker.getState() == SwingWorker.StateValue.DONE){
				svpCalcWorker = new SVPCalcWorker(octVol, expPane.getContour());
				svpCalcWorker.addPropertyChangeListener(svpTD);
				svpCalcWorker.execute();
			}
		}
	}
	
	/**
	 * Starts a new SVPCalcWorker thread using the list of slices given, along 
	 * with the current SVP, and the currently active svpContour.
	 */
	public void recalculateSVP(List<Integer> slice){
		// Same state handling as the full version, but the worker starts from the current
		// projection image and recomputes only the listed slices.
		if(initialized){
			if(svpCalcWorker.getState() == SwingWorker.StateValue.STARTED){
				svpCalcWorker.cancel(true);
				svpCalcWorker = new SVPCalcWorker(octVol, expPane.getContour(), 
						slice, svpPane.getSVP());
				svpCalcWorker.addPropertyChangeListener(svpTD);
				svpCalcWorker.execute();
			}
			else if(svpCalcWorker.getState() == SwingWorker.StateValue.DONE){
				svpCalcWorker = new SVPCalcWorker(octVol, expPane.getContour(), 
						slice, svpPane.getSVP());
				svpCalcWorker.addPropertyChangeListener(svpTD);
				svpCalcWorker.execute();
			}
		}
	}
	
	public void refreshVertSlice(){
		// A hidden window skips the work; showing it through the View menu calls this again.
		if(!vertFrame.isVisible())
			return;

		vertSliceWorker = 
				new VerticalSliceWorker(octVol, svpPane.getCrosshair().x);
		vertSliceWorker.addPropertyChangeListener(new VertSliceThreadDetector());
		// run() computes the slice on the calling thread; the new VertSliceThreadDetector installs
		// the image once the worker reports DONE.
		vertSliceWorker.run();
	}

	/**
	 * Adds default SVP contours (Surface, NFL-GCL, IS-OS, RPE-Choroid)
	 * if they don't already exist.
	 */
	private boolean initContours(){
		// Keeps modified contours and makes sure four permanent base contours lead the list.
		// Unmodified contours are dropped first, through the iterator so removal during the walk
		// is allowed.
		Iterator<svpContour> it = contours.iterator();
		while(it.hasNext())
		{
			svpContour c = it.next();
			if (!c.isModified())
				it.remove();
		}
		System.out.println("INIT: " + contours.size());
		// Only index 0 is tested: a permanent contour there is taken to mean the four base
		// contours are already in place, and false is returned.
		if(contours.size() != 0){
			if(contours.get(0).isPermanent())
				return false; //first 4 are already set up


			// Each new contour is appended and swapped into slot i, moving the displaced contour
			// to the end; from [A] this yields [P0,A], then [P0,P1,A], and finally
			// [P0,P1,P2,P3,A], so user contours keep their order after the four base ones.
			for (int i = 0; i < TOTAL_BASE_SEGMENTS; i++) //add 4 more
			{
				contours.add(new svpContour(
						octVol.numBScans, octVol.getOCTWidth(), octVol.getOCTHeight(),true, true));
				Collections.swap(contours, i, contours.size()-1);
			}
		}
		else{
			// With nothing left, the four base contours are simply appended.
			for (int i = 0; i < TOTAL_BASE_SEGMENTS; i++) //add 4 more
				contours.add(new svpContour(
						octVol.numBScans, octVol.getOCTWidth(), octVol.getOCTHeight(),true, true));
		}


		// Names are fixed by position, which is what startBaseSegmentation relies on when it reads
		// indices 0 to 3.
		contours.get(0).setName("Surface");
		contours.get(1).setName("NFL-GCL");
		contours.get(2).setName("IS-OS");
		contours.get(3).setName("RPE-Choroid");

		//load colors from file
		Properties prop = new Properties();
		InputStream input = null;
		// Same file and same rules as in init, here for the four segment keys; a missing file
		// leaves the colours the new contours were built with.
		try {
			input = new FileInputStream("colors.properties");
			prop.load(input);
			contours.get(0).setColor(Color.decode(prop.getProperty("segmentA")));
			contours.get(1).setColor(Color.decode(prop.getProperty("segmentB")));
			contours.get(2).setColor(Color.decode(prop.getProperty("segmentC")));
			contours.get(3).setColor(Color.decode(prop.getProperty("segmentD")));
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		menuBar.refreshContourMenu();
		// Selecting the first base contour also starts a full projection recalculation.
		selectContour(contours.get(0));
		// true means new base contours were created.
		return true;
	}
	
	/**
	 * Starts loading a file in the background; LoadVidThreadDetector finishes the setup once the
	 * worker is DONE.
	 */
	private void selectVid(File f){
		// A fresh progress bar each time; saveOCT, the segmentation runs and DisplayLinePane's
		// finish action later reuse this same field.
		progBar = new JProgressBar(0,100);
		GridBagConstraints c = new GridBagConstraints();
		progBar.setValue(0);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.5;
		c.gridwidth = 2;
		c.gridx = 0;
		c.gridy = 1;
		viewFrame.add(progBar, c);
		viewFrame.pack();
		vidImpWorker = new VideoLoadWorker(f.toString());
		vidImpWorker.addPropertyChangeListener(loadVidTD);
		vidImpWorker.execute();	
		// Set after execute; the DONE notification is delivered later on the event thread, so the
		// path is in place when the detector reads it.
		currentPath = f.getAbsoluteFile();
		
	}
	
	/**
	 * Makes c the edited contour and recomputes the whole projection.
	 */
	private void selectContour(svpContour c){
		expPane.setContour(c);
		expPane.repaint();
		recalculateSVP();
	}

	/**
	 * Label strip width: 100 when Contour Labels is checked, otherwise 0.
	 */
	private int getLabelWidth(){
		return (menuBar.showLabels.isSelected()) ? OCT_LABEL_WIDTH : 0;
	}
	
	private void moveCrosshair(Point e, int frame){
		// Integer.MIN_VALUE means the frame is derived from y: with a 640-pixel pane and 128 scans
		// each frame covers 5.0 pixels, so y = 237 gives 47.4, cast to 47.
		if(frame == Integer.MIN_VALUE)
			frame = (int)(e.getY()/(svpPane.getPreferredSize().getHeight()/octVol.numBScans));
		
		expPane.setFrame(frame, false);
		expFrame.setTitle("OCT Volume Viewer: Frame " + frame);

		svpPane.setCrosshair(e);
		expPane.setVerticalLine(e.x);
		expPane.repaint();

		// Does work only when the vertical window is visible.
		refreshVertSlice();
	}
	
	private void moveCrosshair(Point e){
		moveCrosshair(e, Integer.MIN_VALUE);
	}

	private void saveProject(){
		// Saving a project picks a directory, creates it, and writes everything under a base path
		// inside it named after the directory.
		JFileChooser fc = new JFileChooser(currentPath);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = fc.showSaveDialog(viewFrame);
		File file;

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			file = fc.getSelectedFile();
			file.mkdir(); //make a directory
			// For a chosen /data/eye1 the base is /data/eye1/eye1; each contour name is appended
			// without a separator, so Surface goes to /data/eye1/eye1Surface.
			file = new File(file.toString() 
					+ File.separator + file.toPath().getFileName());
			// A non-null file skips the dialog and writes the video in the background while the
			// contours below are saved at once.
			saveOCT(file);
			for (svpContour cont : contours) {
				File contFile = new File(file.toString() + cont.getName());
				// Each save returns the directory to use next.
				currentPath = cont.save(contFile, currentPath, expPane.getThickness());
			}
		} else {
			return;
		}
	}
	private void saveOCT(File file){
		// With no file given the user picks one, and the chosen filter decides the format by its
		// description prefix.
		if(file == null){
			JFileChooser fc = new JFileChooser(currentPath);
			fc.setFileFilter(new FileNameExtensionFilter("AVI files (*.avi)", "avi")); 
			fc.addChoosableFileFilter(new FileNameExtensionFilter("TIF files (Marked) (*.tif)", "tif", "tiff")); 
			int returnVal = fc.showSaveDialog(viewFrame);

			if (returnVal == JFileChooser.APPROVE_OPTION) {
				// The TIF choice paints each frame as displayed and writes it synchronously,
				// bypassing the worker.
				if(fc.getFileFilter().getDescription().startsWith("TIF")){
					saveMarkedOCT(fc.getSelectedFile());
					currentPath = fc.getSelectedFile().getParentFile();
					return;
				}
				else
					file = fc.getSelectedFile();
			} else {
				return;
			}
		}
		// Row 1 of viewFrame holds the progress bar while the VideoSaveWorker runs; the bar is the
		// one created when the volume was loaded.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.5;
		c.gridwidth = 2;
		c.gridx = 0;
		c.gridy = 1;
		viewFrame.add(progBar, c);
		progBar.setValue(0);
		viewFrame.pack();
		vidExpWorker = new VideoSaveWorker(file.getAbsolutePath(), octVol);
		vidExpWorker.addPropertyChangeListener(saveVidTD);
		vidExpWorker.execute();
		
		// currentPath moves to the written file's directory.
		currentPath = file.getParentFile();
	}

	/**
	 * Saves the OCT volume frames as marked
	 * @param f is the file object to use for writing to disk
	 */
	private void saveMarkedOCT(File f){
		
		// each frame is painted into memory first,
		// then the whole stack is written as a tiff to disk
		
		if(!f.getAbsolutePath().endsWith(".tif"))
			f = new File(f.getAbsolutePath().concat(".tif"));
		
		// Paints every frame as expPane shows it and writes them as one TIFF stack; imageStk holds
		// one pane-sized RGB image per frame, so memory grows with frame count times pane area.
		ArrayList<BufferedImage> imageStk = new ArrayList<BufferedImage>();
		
		// print the image frames in to the array
		for(int i =0; i < octVol.numBScans; i++)
		{
			// make expshot the same size as the explore pane
			BufferedImage expshot = new BufferedImage(expPane.getWidth(), expPane.getHeight(), BufferedImage.TYPE_INT_RGB);
			// setFrame moves the pane to frame i, paintImmediately renders it on screen, then
			// paint copies it into the image; expPane is left on the last frame afterwards.
			this.expPane.setFrame(i, false);
			expPane.paintImmediately(new Rectangle(0, 0, expPane.getWidth(), expPane.getHeight()));
			expPane.paint(expshot.createGraphics());
			imageStk.add(expshot);
		}
		// The whole stack is written in one call after every frame is captured.
		TiffWriter.writeTiffStack(f, imageStk);
		currentPath = f.getParentFile();
	}

	/**
	 * Saves one component as PNG, TIF, SVG or PDF, chosen by the filter's description prefix,
	 * appending the extension when absent.
	 */
	private void saveComponentScreenshot(JComponent c){
		
		JFileChooser fc = new JFileChooser(currentPath);
		fc.addChoosableFileFilter(new FileNameExtensionFilter("TIF files (*.tif)", "tif", "tiff"));
		fc.addChoosableFileFilter(new FileNameExtensionFilter("SVG files (*.svg)", "svg"));
		fc.addChoosableFileFilter(new FileNameExtensionFilter("PDF files (*.pdf)", "pdf"));
		fc.setFileFilter(new FileNameExtensionFilter("PNG files (*.png)", "png"));
		 
		int returnVal = fc.showSaveDialog(viewFrame);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			String fileName = file.getAbsolutePath().toLowerCase();
			// The TIF branch compares the lower-cased path, so .TIF is accepted as typed; the
			// other branches compare the path as given.
			if(fc.getFileFilter().getDescription().startsWith("TIF"))
			{
				System.out.println("TIF FILE SELECTED");
				if(fileName.endsWith(".tif") || fileName.endsWith(".tiff"))
					;	
				else{
					file = new File(fc.getSelectedFile().getAbsolutePath() + ".tif");
				}	
				
				// For the projection pane only the image from getSVP is drawn, scaled to the
				// pane's preferred size, instead of painting the component; other components are
				// painted as shown.
				BufferedImage screenshot = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
				if(c == svpPane)
					screenshot.getGraphics().drawImage(svpPane.getSVP(), 0, 0, c.getPreferredSize().width, c.getPreferredSize().height, null);
				else
					c.paint(screenshot.createGraphics());
				TiffWriter.writeTiffImage(file, screenshot);
			}
			else if(fc.getFileFilter().getDescription().startsWith("PNG"))
			{
				if(!fc.getSelectedFile().getAbsolutePath().endsWith(".png"))
					file = new File(fc.getSelectedFile().getAbsolutePath().concat(".png"));
					
				BufferedImage screenshot = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
				if(c == svpPane)
					screenshot.getGraphics().drawImage(svpPane.getSVP(), 0, 0, c.getPreferredSize().width, c.getPreferredSize().height, null);
				else
					c.paint(screenshot.createGraphics());
				try {
					ImageIO.write(screenshot, "png", file);
				} catch (IOException ex) {	
					Logger.getLogger(OCT_Viewer.class.getName()).log(Level.SEVERE, null, ex);
				}
				
			}
			else if(fc.getFileFilter().getDescription().startsWith("SVG"))
			{
				if(!fc.getSelectedFile().getAbsolutePath().endsWith(".svg"))
					file = new File(fc.getSelectedFile().getAbsolutePath().concat(".svg"));
				// Vector formats hand the component to SVGGenerator, which draws it directly.
				try {
					SVGGenerator.DrawComponentToSVG(c, file.getAbsolutePath());
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			else if(fc.getFileFilter().getDescription().startsWith("PDF"))
			{
				if(!fc.getSelectedFile().getAbsolutePath().endsWith(".pdf"))
					file = new File(fc.getSelectedFile().getAbsolutePath().concat(".pdf"));
				try {
					SVGGenerator.DrawComponentToPDF(c, file.getAbsolutePath());
				} catch (IOException | SVGConverterException ex) {
					ex.printStackTrace();
				}
			}
			// A filter matching none of the four prefixes writes nothing, but currentPath still
			// moves.
			currentPath = file.getParentFile();
		} 
		else 
		{
			return;
		}
	}

	/**
	 * Opens a contrast window on the current frame; its Apply button runs applyContrast.
	 */
	private void adjustContrast(){
		JFrame frame = new JFrame();
		contrastPane = new ContrastAdjusterPane(octVol.getCurrentFrame(), frame);
		contrastPane.getBtnApply().addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				applyContrast();
			}});
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}
	private void applyContrast(){
		// Min and max are read from the window and passed as the processor's argument, which
		// process reads back through arg.
		int[] args = new int[2];
		args[0] = contrastPane.getMin();
		args[1] = contrastPane.getMax();
		// applyFilter runs process over the frames of the volume, with this viewer passed along.
		octVol.applyFilter(octVol.new ImageProcessor(args){

			public BufferedImage process(BufferedImage image) {
				int[] args = (int[])arg;
				return CFilters.adjustContrastRange(
						image, args[0], args[1]);
			}

		}, this);

		// The contrast window closes only after the filter has been handed over.
		contrastPane.close();
	}
	
	/**
	 * Corrects the volume by phase correlation outward from the current frame, one worker per
	 * direction, each with its own progress facet.
	 */
	private void alignVolume(){
		
		// Phase correlate for -1 first (backward)
		
		System.out.println("Current index: " + octVol.getCurrentInd());
		
		// A forward worker exists only when the current frame is not the last one; with 100 frames
		// and current frame 40, its queue holds 40 to 99, exactly filling its capacity of 60.
		if(octVol.getCurrentInd() != octVol.numBScans - 1)
		{			
			// set up a LinkedBlockingQueue of frames from the current frame through the last frame
			forFrameQueue = new LinkedBlockingDeque<Integer>(octVol.numBScans - octVol.getCurrentInd());
			
			for(int i = octVol.getCurrentInd(); i < octVol.numBScans; i++)
				forFrameQueue.offer(i);
			
			// create a SwingWorker
			pcwForCorr = new PhaseCorrWorker(octVol, octVol.getCurrentInd(), forFrameQueue, PHASE_ALIGN_FORWARD, contours);
			pcwForCorr.addPropertyChangeListener(phaseCorrTD);
		}
		
		// A backward worker exists only when the current frame is not 0; at frame 40 its queue
		// holds 40 down to 0, 41 entries, matching its capacity of 41.
		if(octVol.getCurrentInd() != 0)
		{	
			// set up a linked blocking queue of frames from the current frame back to frame 0
			backFrameQueue = new LinkedBlockingDeque<Integer>(octVol.getCurrentInd() + 1);
			
			for(int i = octVol.getCurrentInd(); i >= 0; i--)
				backFrameQueue.offer(i);
			
			
			pcwBackCorr = new PhaseCorrWorker(octVol, octVol.getCurrentInd(), backFrameQueue, PHASE_ALIGN_BACKWARD, contours);
			pcwBackCorr.addPropertyChangeListener(phaseCorrTD);
		}
		
		// Facet order matches the detector's use: when both directions run, facet 0 is backward
		// and facet 1 forward; with one direction there is a single facet.
		if(octVol.getCurrentInd() != 0 && octVol.getCurrentInd() != octVol.numBScans - 1)
		{
			
			int ranges[][] = {{octVol.getCurrentInd(), 0},{octVol.getCurrentInd(), octVol.numBScans - 1}};
			
			facetBar = new MultiProgressBar(2, ranges);
		}
		else if(octVol.getCurrentInd() != octVol.numBScans - 1)
		{
			int ranges[][] = { {octVol.getCurrentInd(), octVol.numBScans - 1 }};
			facetBar = new MultiProgressBar(1, ranges);
		}
		else if(octVol.getCurrentInd() != 0)
		{
			int ranges[][] = { {octVol.getCurrentInd(), 0 }};
			facetBar = new MultiProgressBar(1, ranges);
		}
		facetBar.setPreferredSize(new Dimension(viewFrame.getPreferredSize().width, 16));

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.5;
		c.gridwidth = 2;
		c.gridx = 0;
		c.gridy = 1;
		viewFrame.add(facetBar, c);
		viewFrame.pack();
		
		// Both workers start only after the facet bar is in place, so their first progress events
		// have a bar to update.
		if(octVol.getCurrentInd() != 0)
			pcwBackCorr.execute();
		
		if(octVol.getCurrentInd() != (octVol.numBScans - 1))
			pcwForCorr.execute();

	}
	
	/**
	 * With reset true the range goes back to the whole volume seeded at the current frame, unless
	 * the custom window was open, whose range is kept.
	 */
	private void showCfgPane(boolean reset){
		if(customFrame != null && customFrame.isVisible())
			customFrame.dispose();
		else if(reset){
			cfgPane.setTopIndex(0);
			cfgPane.setSeedIndex(octVol.getCurrentInd());
			cfgPane.setBottomIndex(octVol.numBScans - 1);
		}
		// A new frame is built on each call around the same cfgPane.
		cfgFrame = new JFrame("Generate Contours");
		cfgFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		cfgFrame.setLocation((viewFrame.getLocation().x+SVP_WINDOW_SIZE), viewFrame.getLocation().y+10);
		cfgFrame.setLayout(new BorderLayout());
		cfgFrame.setBackground(Color.LIGHT_GRAY);
		cfgFrame.setResizable(false);
		
		cfgFrame.add(cfgPane, BorderLayout.CENTER);
		cfgFrame.pack();
		cfgFrame.setVisible(true);
		// The projection pane draws the top and bottom bounds, which SVPMouseDetector lets the
		// user drag.
		svpPane.selectBorders(cfgPane, octVol.numBScans);
		svpPane.repaint();
		
		// The window listener ends the border selection when this frame is closed by the user.
		cfgFrame.addWindowListener(new CfgWindowDetector());
	}
	
	private void showCustomPane(){
		// Switching from the basic window keeps its range; otherwise the range resets to the whole
		// volume seeded at the current frame.
		if(cfgFrame != null && cfgFrame.isVisible())
			cfgFrame.dispose();
		else{
			cfgPane.setTopIndex(0);
			cfgPane.setSeedIndex(octVol.getCurrentInd());
			cfgPane.setBottomIndex(octVol.numBScans - 1);
		}
		// The custom pane is built once and linked to MenuListener for its preview button; later
		// calls reinitialise it against the current contours.
		if(customPane == null){
			customPane = new CustomPane(cfgPane, contours, svpPane);
			customPane.getPreviewButton().addActionListener(menuBar.menuList);
		}
		else
			customPane.reinit(cfgPane, contours);
		
		customFrame = new JFrame("Custom Contour Generation");
		customFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		customFrame.setLocation((viewFrame.getLocation().x+SVP_WINDOW_SIZE), viewFrame.getLocation().y+10);
		customFrame.setLayout(new BorderLayout());
		customFrame.setBackground(Color.LIGHT_GRAY);
		customFrame.setResizable(false);
		
		customFrame.add(customPane, BorderLayout.CENTER);
		customFrame.pack();
		customFrame.setVisible(true);
		// Adds the left and right bounds to the projection pane's border selection.
		svpPane.selectBorders(cfgPane, customPane, octVol.numBScans);
		svpPane.repaint();

		customFrame.addWindowListener(new CfgWindowDetector());
	}
	
	/**
	 *  Initialize a single frame of segmentation curves; with wait, the frame is segmented before
	 *  this returns.
	 */
	private void segmentFrame(int frameIndex, boolean wait){
		// Segments one frame into the base contours. Separation is fixed at 30 here, not taken
		// from cfgPane.
		int separation = 30;
		
		// Ensures the four base contours exist before the worker fills them.
		initContours();
		
		// The range is frameIndex to frameIndex+1, the same one-past form used for the worker
		// ranges in startBaseSegmentation.
		SegmentWorker thread = new SegmentWorker(octVol.getFrames(), contours, 
				frameIndex, frameIndex+1);
		thread.setSeparation(separation);
		PropertyChangeListener threadListener = new SegmentThreadDetector();
		thread.addPropertyChangeListener(threadListener);
		// With wait the worker runs on the calling thread, so the frame's curves are filled when
		// this returns; otherwise it runs in the background.
		if(wait)
			thread.run();
		else
			thread.execute();
		menuBar.refreshContourMenu();
	}
	
	/**
	 *  Initialize base segmentation curves
	 */
	private void startBaseSegmentation(){
		
		// Segments the four base contours: the seed frame first, then two workers walking up and
		// down from it that share the seed curves.
		if(segmentInProgress){
			JOptionPane.showMessageDialog(viewFrame, "Cannot Start, segmentation already in progress.");
			return;
		}
		// Disposing does not fire windowClosing; the border selection was already ended by
		// MenuListener before this call.
		if(cfgFrame != null)
			cfgFrame.dispose();
		ArrayList<SegmentWorker> threads = new ArrayList<SegmentWorker>();
		
		// These defaults are replaced from cfgPane before the workers are configured.
		int deviation = 40;
		int separation = 30;
		int regDegree = 4;
		
		SegmentGroup segments = new SegmentGroup(octVol.getOCTWidth(), octVol.getOCTHeight());
		
		int seedIndex = cfgPane.getSeedIndex();
		// The seed frame is segmented synchronously so its four curves can be copied into the
		// shared group below.
		segmentFrame(seedIndex, true);
		for(int i=0; i<TOTAL_BASE_SEGMENTS; i++){
			segments.setSegmentCurve(contours.get(i).getCurve(seedIndex), i);
		}
		
		int topIndex, bottomIndex;
		if(cfgPane.fullScan()){
			topIndex = 0;
			bottomIndex = octVol.numBScans - 1;
		}
		else{
			topIndex = cfgPane.getTopIndex();
			bottomIndex = cfgPane.getBottomIndex();
		}

		// With seed 50, top 10 and bottom 90, the first worker goes from 49 toward 9 and the
		// second from 51 toward 91, covering 10 to 90 except the seed, which was segmented above.
		threads.add(new SegmentWorker(octVol.getFrames(), contours, seedIndex-1, topIndex-1, segments));
		threads.add(new SegmentWorker(octVol.getFrames(), contours, seedIndex+1, bottomIndex+1, segments));
		
		deviation = cfgPane.getDeviation();
		separation = cfgPane.getSeparation();
		regDegree = cfgPane.getRegDegree();


		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.5;
		// The bar takes one column; the detector re-adds it beside the stop button in column 1 on
		// threadstart.
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 1;
		viewFrame.add(progBar, c);

		progBar.setValue(0);
		viewFrame.pack();
		
		SegmentThreadDetector threadListener = new SegmentThreadDetector();
		// Progress is measured against the range segmented, the whole volume for a full scan.
		threadListener.setTotalFrames(bottomIndex-topIndex+1);

		for (SegmentWorker worker : threads) {
			worker.setDeviation(deviation);
			worker.setSeparation(separation);
			worker.setRegDegree(regDegree);
			worker.addPropertyChangeListener(threadListener);
		}
		
		// Each later thread's name is indented by another 15 spaces: Thread 1 has none, Thread 2
		// has 15.
		int count = 1;
		for(SegmentWorker t : threads){
			String buffer = "";
			for (int i = 1; i < count; i++) {
				buffer += "               ";
			}
			t.setName(buffer + "Thread " + count++);
			t.execute();
		}
	}

	/**
	 * Starts custom segmentation of one contour, either a new one or the one chosen in the custom
	 * pane, with two workers walking outward from the seed.
	 */
	private void startCustomSegmentation(){
		if(segmentInProgress){
			JOptionPane.showMessageDialog(viewFrame, "Cannot Start, segmentation already in progress.");
			return;
		}
		// -1 means a new contour; cancelling or giving an empty name stops before anything else
		// changes.
		if(customPane.getModifySegment() == -1){
			svpContour c = new svpContour(
					octVol.numBScans,octVol.getOCTWidth(), octVol.getOCTHeight(), true, false);
			String name = JOptionPane.showInputDialog("Enter name for new contour:");
			if(name == null || name.length() == 0)
				return;
			c.setName(name);
			contours.add(c);
			menuBar.refreshContourMenu();
		}
		// dispose does not fire windowClosing; the Start branch of MenuListener has already ended
		// the border selection.
		customFrame.dispose();
		ArrayList<CustomSegmentWorker> threads = new ArrayList<CustomSegmentWorker>();
		
		int seedIndex = cfgPane.getSeedIndex();
		int topIndex, bottomIndex;
		if(cfgPane.fullScan()){
			topIndex = 0;
			bottomIndex = octVol.numBScans - 1;
		}
		else if(cfgPane.singleFrame()){
			topIndex = seedIndex;
			bottomIndex = seedIndex;
		}
		else{
			topIndex = cfgPane.getTopIndex();
			bottomIndex = cfgPane.getBottomIndex();
		}
		
		// Unlike the base run, the first worker starts at the seed itself, since no frame was
		// segmented beforehand.
		threads.add(new CustomSegmentWorker(octVol, contours, seedIndex, topIndex-1, customPane));
		threads.add(new CustomSegmentWorker(octVol, contours, seedIndex+1, bottomIndex+1, customPane));


		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.5;
		c.gridwidth = 2;
		c.gridx = 0;
		c.gridy = 1;
		viewFrame.add(progBar, c);

		progBar.setValue(0);
		viewFrame.pack();
		
		int deviation = cfgPane.getDeviation();
		int separation = cfgPane.getSeparation();
		int  regDegree = cfgPane.getRegDegree();
		SegmentThreadDetector threadListener = new SegmentThreadDetector();
		// The total comes from cfgPane's own top and bottom indices, not from the topIndex and
		// bottomIndex chosen above.
		threadListener.setTotalFrames(cfgPane.getBottomIndex()-cfgPane.getTopIndex()+1);

		for (CustomSegmentWorker worker : threads) {
			worker.addPropertyChangeListener(threadListener);
			worker.setDeviation(deviation);
			worker.setSeparation(separation);
			worker.setRegDegree(regDegree);
		}
		
		int count = 1;
		for(CustomSegmentWorker t : threads){
			String buffer = "";
			for (int i = 1; i < count; i++) {
				buffer += "               ";
			}
			t.setName(buffer + "Thread " + count++);
			t.execute();
		}
	}

	/**
	 * Global key handler: Escape ends smoothing, Up and Down step frames, Left and Right move the
	 * crosshair column, and Ctrl makes each step 10.
	 */
	class CKeyEventDispatcher implements KeyEventDispatcher{
		/**
		 * The last event redirected from expFrame, checked so the same event is not redirected
		 * twice.
		 */
		KeyEvent event;
		public boolean dispatchKeyEvent(KeyEvent e) {
			// The keys act on the volume, so they wait until one is opened.
			if (e.getID() == KeyEvent.KEY_PRESSED && octVol != null) {
				// Escape unchecks all three smoothing modes and restores the normal cursor, then
				// recomputes the projection.
				if(e.getKeyCode() == KeyEvent.VK_ESCAPE){
					menuBar.smoothUp.setState(false);
					menuBar.smoothAvg.setState(false);
					menuBar.smoothDown.setState(false);
					smoothingToolActive = false;
					menuBar.refreshCursor();
					recalculateSVP();
				}
				else if (e.getKeyCode() == KeyEvent.VK_UP){
					Point crosshair = svpPane.getCrosshair();
					if(e.isControlDown())
						octVol.prev(10);
					else
						octVol.prev();
					// The crosshair keeps its column while its row is recomputed for the new
					// frame, then both panes move.
					crosshair = new Point(crosshair.x, svpPane.getYpos(octVol.getCurrentInd()+1));
					moveCrosshair(crosshair, octVol.getCurrentInd());
				}
				else if (e.getKeyCode() == KeyEvent.VK_DOWN
						&& octVol.getCurrentInd() < octVol.numBScans-1){
					// Down acts only while the current frame is below the last one.
					Point crosshair = svpPane.getCrosshair();
					if(e.isControlDown())
						octVol.next(10);
					else
						octVol.next();
					crosshair = new Point(crosshair.x, svpPane.getYpos(octVol.getCurrentInd()+1));
					moveCrosshair(crosshair, octVol.getCurrentInd());
				}
				else if (e.getKeyCode() == KeyEvent.VK_LEFT){
					Point crosshair = svpPane.getCrosshair();
					if(e.isControlDown())
						crosshair.x -= 10;
					else
						crosshair.x--;
					// Ctrl-Left from x = 5 gives -5, clamped to 0; the right edge clamps to width
					// - 1.
					if(crosshair.x < 0)
						crosshair.x = 0;
					moveCrosshair(crosshair);
				}
				else if (e.getKeyCode() == KeyEvent.VK_RIGHT){
					Point crosshair = svpPane.getCrosshair();
					if(e.isControlDown())
						crosshair.x += 10;
					else
						crosshair.x++;
					if(crosshair.x >= svpPane.getWidth())
						crosshair.x = svpPane.getWidth()-1;
					moveCrosshair(crosshair);
				}

			}
			// redirect key events of the volume window to the SVP window
			if(e != event)
				if(e.getSource() == expFrame){
					event = e;
					e.setSource(viewFrame);
				}
			// Returning false lets the focus manager deliver the event normally after this
			// handling.
			return false;
		}
	}
	/**
	 * Creates every menu and wires each item; items that need a volume start disabled, and
	 * enableOCTOptions turns them on after a load.
	 */
	class OCTMenuBar extends JMenuBar {		
		
		private static final long serialVersionUID = 1029463146367434849L;
		/**
		 * contList handles the per-contour submenus; menuList handles items routed by source,
		 * including buttons outside the menu bar.
		 */
		ContourMenuListener contList = new ContourMenuListener();
		MenuListener menuList = new MenuListener();

		JMenu file;
		JMenuItem openVid;
		JMenuItem saveProject;
		JMenuItem saveSVP;
		JMenuItem saveOCT;
		JMenuItem saveOCTFrame;
		JMenuItem exit;
		JMenu edit;
		JMenuItem undo;
		JMenuItem redo;
		JCheckBoxMenuItem modifiable;
		JCheckBoxMenuItem global;
		JCheckBoxMenuItem thickness;
		JMenu smoothingTool;
		JCheckBoxMenuItem smoothUp;
		JCheckBoxMenuItem smoothAvg;
		JCheckBoxMenuItem smoothDown;

		JMenu contourMenu;
		JMenuItem loadContour;
		JMenuItem newContour;
		ContourMenu activeContour;
		ArrayList<ContourMenu> contourMenuList = new ArrayList<ContourMenu>();
		JMenu toolMenu;
		JMenuItem volAlign;
		JMenuItem segmentFrame;
		JMenuItem createContours;
		JMenuItem customContour;
		JMenu processImage;
		JMenuItem adjustContrast;
		JMenuItem attenuationCoeff;
		JMenuItem processExp;
		JMenuItem processLog;

		// as well as an analysis menu
		JMenu analyzeMenu;
		JMenu measureThickness;
		JMenuItem thicknessAnalyze;
		JMenuItem thicknessHeatMap;
		JMenuItem thicknessCSV;
		JMenuItem customSVP;

		JMenu viewMenu;
		JCheckBoxMenuItem viewCross;
		JCheckBoxMenuItem drawPoints;
		JCheckBoxMenuItem drawCurves;
		JCheckBoxMenuItem showVertical;
		JCheckBoxMenuItem showLabels;
		JMenuItem dispLines;

		JMenu helpMenu;

		JMenuItem help;
		JMenuItem about;
		
		public OCTMenuBar() {

			file = new JMenu("File");
			this.add(file);
			
			openVid = new JMenuItem("Open...");
			openVid.setAccelerator(KeyStroke.getKeyStroke(
						KeyEvent.VK_O, KeyEvent.CTRL_MASK));
			// Cancelling the chooser leaves everything as it was; a chosen file starts loading
			// through selectVid.
			openVid.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					JFileChooser fc = new JFileChooser(currentPath);
					fc.setFileFilter(new FileNameExtensionFilter("AVI and OCT files (*.avi, *.oct, *.OCT)", "avi", "oct", "OCT"));

					int returnVal = fc.showOpenDialog(viewFrame);
					File ff;

					if (returnVal == JFileChooser.APPROVE_OPTION) {
						ff = fc.getSelectedFile();
					} else {
						return;
					}
					selectVid(ff);
				}});
			file.add(openVid);


			saveProject = new JMenuItem("Save Project As...");
			saveProject.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_S, KeyEvent.ALT_MASK));
			saveProject.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) 
				{
					saveProject();
				}
			});
			saveProject.setEnabled(false);
			file.add(saveProject);

			saveSVP = new JMenuItem("Save SVP Image As...  ");
			saveSVP.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_S, KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK));
			saveSVP.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					saveComponentScreenshot(svpPane);
				}
			});
			saveSVP.setEnabled(false);
			file.add(saveSVP);

			saveOCT = new JMenuItem("Save OCT As...  ");
			saveOCT.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_S, KeyEvent.CTRL_MASK));
			saveOCT.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					saveOCT(null);
				}
			});
			saveOCT.setEnabled(false);
			file.add(saveOCT);

			saveOCTFrame = new JMenuItem("Save OCT Frame As...  ");
			saveOCTFrame.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_S, KeyEvent.ALT_MASK | KeyEvent.SHIFT_MASK));
			saveOCTFrame.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					saveComponentScreenshot(expPane);
				}
			});
			saveOCTFrame.setEnabled(false);
			file.add(saveOCTFrame);

			exit = new JMenuItem("Exit");
			exit.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_X, KeyEvent.CTRL_MASK));
			exit.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					System.exit(0);
				}
			});
			file.add(exit);

			edit = new JMenu("Edit");
			this.add(edit);

			undo = new JMenuItem("Undo");
			// The third argument makes undo fire when Ctrl+Z is released, not pressed.
			undo.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_Z, KeyEvent.CTRL_MASK, true));
			undo.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// Undo is followed by a menu rebuild, a repaint and a full recalculation,
					// since the undone action may have changed any contour.
					UserActionStack.getInstance().undoLast();
					refreshContourMenu();
					expPane.repaint();
					recalculateSVP();
				}
			});
			undo.setEnabled(false);
			edit.add(undo);

			redo = new JMenuItem("Redo");	
			redo.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_Y, KeyEvent.CTRL_MASK));
			redo.addActionListener(menuList);
			redo.setEnabled(false);
			// The action stack is given both the undo and redo items.
			UserActionStack.getInstance().setMenuItems(undo, redo);

			modifiable = new JCheckBoxMenuItem("Modifiable", true);
			modifiable.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_L, KeyEvent.CTRL_MASK));
			modifiable.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// The check box controls whether expPane accepts edits; a running segmentation
					// clears and locks it.
					if (modifiable.getState()) {
						expPane.setModifiable(true);
					} 
					else {
						expPane.setModifiable(false);
					}
				}
			});
			modifiable.setEnabled(false);
			edit.add(modifiable);

			global = new JCheckBoxMenuItem("Global", false);
			global.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_G, KeyEvent.CTRL_MASK));
			global.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					if (global.getState()) {
						expPane.setGlobalContour(true);
						globalContour = true;
					} else {
						expPane.setGlobalContour(false);
						globalContour = false;
					}
				}
			});
			global.setEnabled(false);
			edit.add(global);

			thickness = new JCheckBoxMenuItem("Thickness");
			thickness.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_T, KeyEvent.CTRL_MASK));
			thickness.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					paramFrame.setVisible(thickness.getState());
				}
			});
			thickness.setEnabled(false);
			edit.add(thickness);

			
			
			contourMenu = new JMenu("Contours");
			this.add(contourMenu);
			
			loadContour = new JMenuItem("Load Contour File...  ");
			loadContour.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_O, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK));
			loadContour.addActionListener(menuList);
			loadContour.setEnabled(false);
			contourMenu.add(loadContour);
			
			newContour = new JMenuItem("New Contour");
			newContour.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_N, KeyEvent.CTRL_MASK));
			newContour.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// A new empty contour sized to the volume is appended and made the edited
					// contour; the projection is not recalculated here.
					svpContour toAdd = new svpContour(octVol.numBScans, octVol.getOCTWidth(), octVol.getOCTHeight(),true, false);
					toAdd.setName("New Contour");
					contours.add(toAdd);
					refreshContourMenu();
					expPane.setContour(toAdd);
				}
			});
			newContour.setEnabled(false);
			contourMenu.add(newContour);
			
			
			toolMenu = new JMenu("Tools");
			this.add(toolMenu);
			
			volAlign = new JMenuItem("Align Volume");
			volAlign.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_A, KeyEvent.CTRL_MASK));
			volAlign.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					alignVolume();
				}
			});
			volAlign.setEnabled(false);
			toolMenu.add(volAlign);
			

			segmentFrame = new JMenuItem("Random test stuff do not click");
			segmentFrame.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK));
			segmentFrame.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent arg0) 
				{
					CFilters.displayImage(CFilters.attenuationFilter(octVol.getCurrentFrame(), 0, 1.0), "test");
				}
			});
			segmentFrame.setEnabled(false);
			
			createContours = new JMenuItem("Basic Segmentation...");
			createContours.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.SHIFT_MASK));
			createContours.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					showCfgPane(true);
				}				
			});
			createContours.setEnabled(false);
			toolMenu.add(createContours);
			
			customContour = new JMenuItem("Custom Segmentation...");
			customContour.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK));
			customContour.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					showCustomPane();
				}
			});
			customContour.setEnabled(false);
			toolMenu.add(customContour);
			
			processImage = new JMenu("Image Processing");
			processImage.setEnabled(false);
			toolMenu.add(processImage);
			
			adjustContrast = new JMenuItem("Adjust Contrast...");
			adjustContrast.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					OCT_Viewer.this.adjustContrast();
				}});
			adjustContrast.setEnabled(false);
			processImage.add(adjustContrast);
			
			attenuationCoeff = new JMenuItem("Attenuation Coefficient");
			attenuationCoeff.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// args[0] stays 0, and args[1] = 100 becomes 100 / 100 = 1.0, the factor
					// passed to the filter.
					int[] filterArgs = new int[2];
					filterArgs[1] = 100;
					octVol.applyFilter(octVol.new ImageProcessor(filterArgs){
						public BufferedImage process(BufferedImage image) {
							int[] args = (int[])arg;
							return CFilters.attenuationFilter(image, args[0], (double)args[1] / 100);
						}}, OCT_Viewer.this.getThis());
				}});
			processImage.add(attenuationCoeff);
			
			processExp = new JMenuItem("EXP");
			processExp.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					octVol.applyFilter(octVol.new ImageProcessor(null){
						public BufferedImage process(BufferedImage image) {
							return CFilters.linearizeLuminosity(image, 0.0);
						}}, OCT_Viewer.this.getThis());
				}});
			processImage.add(processExp);
			
			processLog = new JMenuItem("LOG");
			processLog.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					octVol.applyFilter(octVol.new ImageProcessor(null){
						public BufferedImage process(BufferedImage image) {
							return CFilters.logLuminosity(image);
						}}, OCT_Viewer.this.getThis());
				}});
			processImage.add(processLog);
			
			smoothingTool = new JMenu("Smoothing Tools");
			smoothingTool.setEnabled(false);
			toolMenu.add(smoothingTool);
			
			smoothUp = new JCheckBoxMenuItem("Smooth Up");
			// The three smoothing modes exclude each other: choosing one clears the other two, and
			// the tool stays active only while the clicked item is checked.
			smoothUp.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					smoothAvg.setState(false);
					smoothDown.setState(false);
					smoothingToolActive = smoothUp.getState();
					refreshCursor();
				}
			});
			smoothingTool.add(smoothUp);
			
			smoothAvg = new JCheckBoxMenuItem("Smooth Average");
			smoothAvg.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					smoothUp.setState(false);
					smoothDown.setState(false);
					smoothingToolActive = smoothAvg.getState();
					refreshCursor();
				}
			});
			smoothingTool.add(smoothAvg);
			
			smoothDown = new JCheckBoxMenuItem("Smooth Down");
			smoothDown.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					smoothUp.setState(false);
					smoothAvg.setState(false);
					smoothingToolActive = smoothDown.getState();
					refreshCursor();
				}
			});
			smoothingTool.add(smoothDown);
			
			analyzeMenu = new JMenu("Analysis");
			this.add(analyzeMenu);

			// all of these settings are enabled after octVol is set
			
			measureThickness = new JMenu("Measure Thickness");
			measureThickness.addActionListener(menuList);
			measureThickness.setEnabled(false);
			analyzeMenu.add(measureThickness);
			thicknessAnalyze = new JMenuItem("Analyze...");
			thicknessAnalyze.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// A null selection ends the action; the error message appears only when fewer
					// than two contours exist.
					int[] cont = ContourSelectorPane.selectContours(viewFrame, contours);
					if(cont == null){
						if(contours.size() < 2)
							JOptionPane.showMessageDialog(svpPane, 
								"You must have at least two contours loaded to use this.", 
								"Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					// The two picked indices are used in order as the pair to compare.
					String results = OCTStkUtils.analyzeThickness(contours.get(cont[0]), contours.get(cont[1]));
					JTextArea text = new JTextArea(results);
					JOptionPane.showMessageDialog(svpPane, text);
				}
				
			});
			measureThickness.add(thicknessAnalyze);
			thicknessHeatMap = new JMenuItem("Thickness Heatmap...");
			thicknessHeatMap.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					int[] cont = ContourSelectorPane.selectContours(viewFrame, contours);
					if(cont == null){
						if(contours.size() < 2)
							JOptionPane.showMessageDialog(svpPane, 
								"You must have at least two contours loaded to use this.", 
								"Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					double[][] map = 
							OCTStkUtils.getThicknessMap(contours.get(cont[0]), contours.get(cont[1]));
					BufferedImage heatMap = 
							OCTStkUtils.getHeatMap(map, svpPane.getWidth(), svpPane.getHeight());
					// The heat map replaces the projection image until the next recalculation
					// draws over it.
					svpPane.setSVP(heatMap);
					svpPane.repaint();
				}
				
			});
			measureThickness.add(thicknessHeatMap);
			thicknessCSV = new JMenuItem("Save thickness map...");
			thicknessCSV.addActionListener(menuList);
			measureThickness.add(thicknessCSV);
			
			customSVP = new JMenuItem("SVP between contours...");
			customSVP.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					int[] cont = ContourSelectorPane.selectContours(viewFrame, contours);
					if(cont == null){
						if(contours.size() < 2)
							JOptionPane.showMessageDialog(svpPane, 
								"You must have at least two contours loaded to use this.", 
								"Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					// Unlike recalculateSVP, this starts a worker between the two picked contours
					// at once, replacing the field whatever the state of the previous worker.
					svpCalcWorker = new SVPCalcWorker(octVol, contours.get(cont[0]), contours.get(cont[1]));
					svpCalcWorker.addPropertyChangeListener(svpTD);
					svpCalcWorker.execute();
				}
			});
			customSVP.setEnabled(false);
			analyzeMenu.add(customSVP);

			viewMenu = new JMenu("View");
			this.add(viewMenu);

			viewCross = new JCheckBoxMenuItem("Crosshair", true);
			viewCross.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_C, KeyEvent.CTRL_MASK));
			viewCross.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// The crosshair flag is applied to both panes.
					showcross = viewCross.getState();
					expPane.setShowCross(showcross);
					svpPane.setShowCross(showcross);
					expPane.repaint();
					svpPane.repaint();
				}
			});
			viewCross.setEnabled(false);
			viewMenu.add(viewCross);

			drawPoints = new JCheckBoxMenuItem("Points", true);
			drawPoints.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_P, KeyEvent.CTRL_MASK));
			drawPoints.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					expPane.setDrawPoints(drawPoints.getState());
					expPane.repaint();
				}
			});
			drawPoints.setEnabled(false);
			viewMenu.add(drawPoints);

			drawCurves = new JCheckBoxMenuItem("Curves", true);
			drawCurves.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_C, KeyEvent.SHIFT_MASK));
			drawCurves.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					expPane.setShowOtherSegments(drawCurves.getState());
					expPane.repaint();
				}
			});
			drawCurves.setEnabled(false);
			viewMenu.add(drawCurves);
			
			
			showVertical = new JCheckBoxMenuItem("Vertical Slices", false);
			showVertical.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_V, KeyEvent.CTRL_MASK));
			showVertical.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					if(showVertical.isSelected()){
						// Showing the window also computes a slice right away.
						vertFrame.setVisible(true);
						refreshVertSlice();
					}
					else
						vertFrame.setVisible(false);
				}
			});
			showVertical.setEnabled(false);
			viewMenu.add(showVertical);
			
			showLabels = new JCheckBoxMenuItem("Contour Labels");
			showLabels.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					// reInitPanes adds or removes the label strip width.
					reInitPanes();
				}
			});
			showLabels.setEnabled(false);
			viewMenu.add(showLabels);

			dispLines = new JMenuItem("Display Lines...");
			dispLines.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_MASK));
			dispLines.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					// expPane gives way to the display-line pane set to the current frame;
					// MenuListener swaps them back when its Finish button is pressed.
					expFrame.remove(expPane);
					dispPane.init(octVol.getCurrentFrame());
					expFrame.add(dispPane, BorderLayout.CENTER);
					dispPane.repaint();
					expFrame.pack();
					expFrame.revalidate();
				}
			});
			dispLines.setEnabled(false);
			viewMenu.add(dispLines);

			helpMenu = new JMenu("Help");
			this.add(helpMenu);

			help = new JMenuItem("Help... ");
			help.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
			help.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					JFrame helpFrame = new JFrame("Help");
					helpFrame.setLocation((viewFrame.getLocation().x+10), viewFrame.getLocation().y+10);
					helpFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					helpFrame.setLayout(new BorderLayout());
					helpFrame.setBackground(Color.LIGHT_GRAY);
					helpFrame.setResizable(false);
					
					helpFrame.add(new HelpPanel(), BorderLayout.CENTER);
					helpFrame.pack();
					helpFrame.setVisible(true);
				}
			});
			helpMenu.add(help);

			about = new JMenuItem("About...");
			about.addActionListener(menuList);
		}
		
		/**
		 * The crosshair cursor marks that a drag on the projection pane will select a smoothing
		 * area.
		 */
		protected void refreshCursor()
		{
			if(smoothingToolActive)
				svpPane.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			else
				svpPane.setCursor(Cursor.getDefaultCursor());
			
		}
		
		/**
		 * Rebuilds all contour submenus from the list, so each ContourMenu's index matches its
		 * contour's position at rebuild time; any change to the list needs this before those
		 * indices are used again.
		 */
		public void refreshContourMenu(){
			for(ContourMenu i : contourMenuList){
				contourMenu.remove(i);
			}
			contourMenuList.clear();
			for(int i=0; i<contours.size(); i++){
				svpContour c = contours.get(i);
				ContourMenu m = new ContourMenu(c, i, contList);
				m.setEnabled(true);
				// Ctrl+1 to Ctrl+9 select the first nine contours; VK_1 + i gives VK_1 to VK_9,
				// whose codes are consecutive.
				if(i<9)
					m.getMntmSelect().setAccelerator(
							KeyStroke.getKeyStroke(KeyEvent.VK_1+i, KeyEvent.CTRL_MASK));
				contourMenu.add(m);
				contourMenuList.add(m);
			}
		}
		
		/**
		 * Called once a volume has loaded.
		 */
		public void enableOCTOptions(){
			global.setEnabled(true);
			modifiable.setEnabled(true);
			saveProject.setEnabled(true);
			saveOCT.setEnabled(true);
			saveOCTFrame.setEnabled(true);
			saveSVP.setEnabled(true);
			loadContour.setEnabled(true);
			newContour.setEnabled(true);
			thickness.setEnabled(true);
			adjustContrast.setEnabled(true);
			viewCross.setEnabled(true);
			drawPoints.setEnabled(true);
			drawCurves.setEnabled(true);
			showVertical.setEnabled(true);
			showLabels.setEnabled(true);
			volAlign.setEnabled(true);
			segmentFrame.setEnabled(true);
			processImage.setEnabled(true);
			measureThickness.setEnabled(true);
			customSVP.setEnabled(true);
			dispLines.setEnabled(true);
			createContours.setEnabled(true);
			customContour.setEnabled(true);
			smoothingTool.setEnabled(true);
		}
		
		/**
		 * Dispatches by the source object, since one instance serves several menu items and
		 * buttons.
		 */
		class MenuListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				Object source = e.getSource();
				// openVid has its own listener, so this branch does nothing.
				if (source == openVid) {}
				else if (source == loadContour) {
					JFileChooser fc = new JFileChooser(currentPath);
					fc.setFileFilter(new FileNameExtensionFilter("Comma Separated Value (*.csv)", "csv"));
					File file;

					int returnVal = fc.showOpenDialog(viewFrame);

					if (returnVal == JFileChooser.APPROVE_OPTION) {
						file = fc.getSelectedFile();
					} else {
						return;
					}
					// Kept so LoadCoordThreadDetector can name the contour when the load ends.
					lastLoadedContourName = file.getName();
					coordLoadWorker = new CoordLoadWorker(file, octVol.getOCTWidth(), 
							octVol.getOCTHeight(), octVol.numBScans);
					coordLoadWorker.addPropertyChangeListener(loadCoordTD);
					coordLoadWorker.execute();
					currentPath = file.getParentFile();
				}
				else if (cfgPane != null && source == cfgPane.getStartButton()) {
					svpPane.endSelectBorders();
					svpPane.repaint();
					if(cfgFrame != null && cfgFrame.isVisible()){
						if(cfgPane.singleFrame()){
							segmentFrame(cfgPane.getSeedIndex(), false);
							cfgFrame.dispose();
						}
						else
							startBaseSegmentation();
					}
					else if(customFrame != null && customFrame.isVisible())
						startCustomSegmentation();
				}
				else if (customPane !=  null && source == customPane.getPreviewButton()) {
					// The preview runs on the event thread and returns only when it is done.
					CustomSegmentWorker worker = new CustomSegmentWorker(octVol, contours, customPane);
					worker.run();
				}
				else if (source == thicknessCSV){
					int[] cont = ContourSelectorPane.selectContours(viewFrame, contours);
					if(cont == null){
						if(contours.size() < 2)
							JOptionPane.showMessageDialog(svpPane, 
								"You must have at least two contours loaded to use this.", 
								"Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					// Each row of the map becomes one line of comma-separated integers, so a row
					// 3, 4, 5 is written as "3,4,5".
					int[][] map = 
							OCTStkUtils.getThicknessMapInt(contours.get(cont[0]), contours.get(cont[1]));

					JFileChooser fc = new JFileChooser(currentPath);
					fc.setFileFilter(new FileNameExtensionFilter("Comma Separated Value (*.csv)", "csv"));
					int returnVal = fc.showSaveDialog(viewFrame);
					File file;

					if (returnVal == JFileChooser.APPROVE_OPTION) {
						if(!fc.getSelectedFile().getAbsolutePath().endsWith(".csv"))
							file = new File(fc.getSelectedFile().getAbsolutePath().concat(".csv"));
						else
							file = fc.getSelectedFile();
						// try-with-resources closes the writer even when a write fails.
						try (FileWriter fwrite = new FileWriter(file)) {
							for(int i=0; i<map.length; i++){
								fwrite.append(Integer.toString(map[i][0]));
								for(int j=1; j<map[i].length; j++){
									fwrite.append(',');
									fwrite.append(Integer.toString(map[i][j]));
								}
								fwrite.append("\n");
							}
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					} else {
						return;
					}
				}
				else if(source == dispPane.getFinishButton()){
					Rectangle displayCrop = dispPane.getCrop();
					Dimension displaySize = dispPane.getInterpSize();
					progBar.setValue(0);
					
					ArrayList<svpContour> tempList  = new ArrayList<svpContour>();

					
					// With no contours the edited contour alone is processed; otherwise the shared
					// list itself is passed.
					if(contours.size() == 0)
						tempList.add(expPane.getContour());
					else
						tempList = contours;
					DispLineWorker w = new DispLineWorker(octVol, displayCrop, tempList, displaySize );
					w.addPropertyChangeListener(new PropertyChangeListener(){
						public void propertyChange(PropertyChangeEvent evt) {
							switch (evt.getPropertyName()) {
							case "state":
								if(w.getState() == SwingWorker.StateValue.DONE){
									recalculateSVP();
									expFrame.remove(progBar);
									expFrame.revalidate();
									expFrame.pack();
								} 
								break;
							case "progress":
								progBar.setValue((Integer) evt.getNewValue());
								// Halfway through, expPane is resized to the interpolated size
								// plus the label strip.
								if(50 == (Integer) evt.getNewValue()){
									expPane.setPreferredSize(
											new Dimension(displaySize.width+getLabelWidth(),
													displaySize.height));
									expPane.repaint();
									expFrame.pack();
								}
							}

						}});
					// The worker's events reach the listener later on the event thread, after the
					// panes below have been swapped back.
					w.execute();
					expFrame.remove(dispPane);
					expFrame.add(expPane, BorderLayout.CENTER);
					// Adding progBar to expFrame takes it out of viewFrame, since a Swing
					// component has one parent.
					expFrame.add(progBar, BorderLayout.PAGE_END);
					expFrame.pack();
					expFrame.revalidate();
				}
			}
		}
		
		/**
		 * Finds the ContourMenu owning the clicked item by identity and lets it handle the click.
		 */
		class ContourMenuListener implements ActionListener{
			public void actionPerformed(ActionEvent e) {
				Object source = e.getSource();
				for(int i = 0; i < contourMenuList.size(); i++){
					ContourMenu m = contourMenuList.get(i);
					if(m.containsMenu(source)){
						m.handle(source);
						break;
					}
				}
			}
		}
		
		/**
		 * One submenu per contour with seven items; it remembers the contour and the index it had
		 * when the menu was built.
		 */
		class ContourMenu extends JMenu{
			
			private static final long serialVersionUID = -2361214952030201577L;
			private svpContour contour;
			private int index;
			
			private JMenuItem mntmSelect;
			private JMenuItem mntmRename;
			private JMenuItem mntmChooseColor;
			private JCheckBoxMenuItem chckbxmntmVisible;
			private JMenuItem mntmCopy;
			private JMenuItem mntmDelete;
			private JMenuItem mntmSave;
			public ContourMenu() {
			}
			public ContourMenu(Action a) {
				super(a);
			}
			public ContourMenu(String s, boolean b) {
				super(s, b);
			}
			public ContourMenu(String s) {
				super(s);
			}
			public ContourMenu(svpContour cont, int index, ActionListener listener){
				this(cont.getName());
				mntmSelect = new JMenuItem("Select");
				mntmSelect.addActionListener(listener);
				this.add(mntmSelect);
				mntmRename = new JMenuItem("Rename...");
				mntmRename.addActionListener(listener);
				this.add(mntmRename);
				mntmChooseColor = new JMenuItem("Choose Color...");
				mntmChooseColor.addActionListener(listener);
				this.add(mntmChooseColor);
				chckbxmntmVisible = new JCheckBoxMenuItem("Visible");
				chckbxmntmVisible.addActionListener(listener);
				chckbxmntmVisible.setSelected(cont.isVisible());
				this.add(chckbxmntmVisible);
				mntmCopy = new JMenuItem("Copy");
				mntmCopy.addActionListener(listener);
				this.add(mntmCopy);
				mntmDelete = new JMenuItem("Delete");
				mntmDelete.addActionListener(listener);
				// Delete is disabled for permanent contours.
				mntmDelete.setEnabled(!cont.isPermanent());
				this.add(mntmDelete);
				mntmSave = new JMenuItem("Save...");
				mntmSave.addActionListener(listener);
				this.add(mntmSave);
				contour = cont;
				this.index = index;
			}
			
			public ContourMenu copy(ActionListener listener){
				return new ContourMenu(contour, index, listener);
			}
			
			public JMenuItem getMntmSelect() {
				return mntmSelect;
			}
			public JMenuItem getMntmRename() {
				return mntmRename;
			}
			public JMenuItem getMntmChooseColor() {
				return mntmChooseColor;
			}
			public JCheckBoxMenuItem getChckbxmntmVisible() {
				return chckbxmntmVisible;
			}
			public JMenuItem getMntmDelete() {
				return mntmDelete;
			}
			public JMenuItem getMntmSave() {
				return mntmSave;
			}
			public int getIndex(){
				return index;
			}
			
			/**
			 * Identity checks against the seven items of this submenu.
			 */
			public boolean containsMenu(Object source){
				if(source == mntmSelect)
					return true;
				if(source == mntmRename)
					return true;
				if(source == mntmChooseColor)
					return true;
				if(source == chckbxmntmVisible)
					return true;
				if(source == mntmCopy)
					return true;
				if(source == mntmDelete)
					return true;
				if(source == mntmSave)
					return true;
				return false;
			}
			
			/**
			 * Each action ends with a menu rebuild, except a declined delete, which returns first.
			 */
			public void handle(Object source){
				if(source == mntmSelect){
					selectContour(contour);
				}
				else if(source == mntmRename){
					String newName = 
							JOptionPane.showInputDialog(this, "Enter new name:");
					if(newName != null && newName.length() > 0)
						contour.setName(newName);
				}
				else if(source == mntmChooseColor){
					JFrame frame = new JFrame("Color Select");
					JColorChooser jcc = new JColorChooser();
					jcc.setColor(contour.getColor());
					frame.add(jcc);
					// The chooser updates the contour live on every colour change; there is no
					// separate apply step.
					jcc.getSelectionModel().addChangeListener(new ChangeListener(){
						public void stateChanged(ChangeEvent e) {
							contour.setColor(((ColorSelectionModel)e.getSource()).getSelectedColor());
							expPane.repaint();
						}});
					frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					frame.pack();
					frame.setVisible(true);
				}
				else if(source == chckbxmntmVisible){
					contour.setVisible(chckbxmntmVisible.isSelected());
					expPane.repaint();
				}
				else if(source == mntmCopy){
					// The copy is appended to the end of the list.
					contours.add(new svpContour(contour, octVol.getOCTHeight()));
					expPane.repaint();
				}
				else if(source == mntmDelete){
					// Delete goes by the stored index, so it relies on the list being unchanged
					// since the last rebuild.
					int option = JOptionPane.showConfirmDialog(this,
					        "Are you sure you want to delete " + contours.get(index).getName(),"",
					        JOptionPane.YES_NO_OPTION);
					if(option != JOptionPane.YES_OPTION)
						return;
					svpContour removed = contours.remove(index);
					// If the edited contour was removed, editing moves to the first remaining one;
					// with none left, expPane keeps the removed one.
					if(expPane.getContour() == removed)
						if(contours.size() != 0)
							expPane.setContour(contours.get(0));
					expPane.repaint();
				}
				else if(source == mntmSave){
					// A null file lets the contour's save pick one.
					currentPath = contour.save(null, currentPath, expPane.getThickness());
				}
				refreshContourMenu();
			}
		}
	}
	
	/**
	 * Mouse handler for the volume pane: clicks select contours and add or remove points, a press
	 * and drag moves a point between its neighbours, other drags move the crosshair column, and
	 * the wheel shifts the offset.
	 */
	class OCTMouseDetector implements MouseListener, MouseMotionListener, MouseWheelListener{
		Point toMove, lastPoint;
		Point startPoint;
		/**
		 * Allowed x range for the point being dragged, set in mousePressed.
		 */
		int xMaxMove, xMinMove;
		
		/**
		 * Moves only the crosshair column, unlike the outer moveCrosshair; x from 0 to the pane
		 * width inclusive is accepted.
		 */
		private void moveCrosshair(int x){
			if(x < 0 || x > svpPane.getWidth())
				return;
			
			Point p = svpPane.getCrosshair();
			p.x = x;
			svpPane.setCrosshair(p);
			expPane.setVerticalLine(p.x);
			expPane.repaint();

			refreshVertSlice();
		}
		public void mouseWheelMoved(MouseWheelEvent e) 
		{
			// initialized stays true once a volume has loaded, so from then on the wheel acts
			// whenever the pane has a volume.
			if(expPane.hasOCT() && 
					(initialized || !expPane.getModifiable() || e.isControlDown())){
				// Wheel up shifts by -1 and down by +1, Ctrl making it 10; the projection is then
				// recalculated, in full for global editing or for the current slice otherwise.
				int notches = e.getWheelRotation();
				if (notches < 0) {
					if(e.isControlDown())
						expPane.setOffset(-10);
					else
						expPane.setOffset(-1);
					if(globalContour)
						recalculateSVP();
					else{
						slicesToUpdate.add(octVol.getCurrentInd());
						recalculateSVP(slicesToUpdate);
					}
					expPane.repaint();
				}
				else {
					if(e.isControlDown())
						expPane.setOffset(10);
					else
						expPane.setOffset(1);
					if(globalContour)
						recalculateSVP();
					else{
						slicesToUpdate.add(octVol.getCurrentInd());
						recalculateSVP(slicesToUpdate);
					}
					expPane.repaint();
				}
			}
		}
		
		public void mouseClicked(MouseEvent e) {
			int x = e.getPoint().x;
			int y = e.getPoint().y;
			
			// Contour hits are tested first, only when curves are drawn and Ctrl is up; a curve at
			// y = 200 in the clicked column is hit by rows 196 to 204.
			if(contours.size() > 0 && menuBar.drawCurves.getState() && !e.isControlDown()){
				for(int i=0; i<contours.size(); i++){
					svpContour cont = contours.get(i);
					int yPoints[] = cont.getCurve(octVol.getCurrentInd()).getCurveY();
					// A click within 5 pixels above or below a curve at that column hits it; a
					// click right of the curve, as on the label strip, hits none.
					if(x < yPoints.length && y > yPoints[x]-5 && y < yPoints[x]+5){
						// The left button makes the hit contour the edited one.
						if(e.getButton() == MouseEvent.BUTTON1){
							expPane.setContour(cont);
							expPane.repaint();
							recalculateSVP();
							return;
						}
						else if(e.getButton() == MouseEvent.BUTTON3){
							// The right button opens a popup holding the submenu of this contour
							// and of each later contour also under the click; adding a menu to the
							// popup takes it out of the Contours menu, so the cancel handler
							// rebuilds that menu.
							JPopupMenu m = new JPopupMenu();
							m.add(menuBar.contourMenuList.get(i));
							for(int j=i+1; j<contours.size(); j++){
								cont = contours.get(j);
								yPoints = cont.getCurve(octVol.getCurrentInd()).getCurveY();
								if(y > yPoints[x]-5 && y < yPoints[x]+5){
									m.add(menuBar.contourMenuList.get(j));
								}
							}
							m.addPopupMenuListener(new PopupMenuListener(){
								public void popupMenuWillBecomeVisible(
										PopupMenuEvent e) {}
								public void popupMenuWillBecomeInvisible(
										PopupMenuEvent e) {}
								public void popupMenuCanceled(PopupMenuEvent e) {
									menuBar.refreshContourMenu();
								}});
							m.show(expPane, x, y);
							return;
						}
					}
				}
			}
			// Ctrl-click edits the points of the current frame's curve.
			if(expPane.hasOCT() && expPane.drawPoints()){
				if(e.isControlDown()){
					boolean proximityFlag = false; 
					svpContour contour = expPane.getContour();
					Iterator<Point> iterator = contour.getCurve(octVol.getCurrentInd()).getPoints();

					if(e.getButton() == MouseEvent.BUTTON3){
						// The right button removes the first point closer than the curve
						// thickness.
						while(iterator.hasNext()){
							Point tmp = iterator.next();
							if(tmp.distance(e.getPoint()) < contour.getCurve(octVol.getCurrentInd()).getThickness()){
								if(globalContour){
									contour.removeGlobalPoint(tmp.x);
								}
								else{
									contour.getCurve(octVol.getCurrentInd()).removePoint(tmp.x);
								}
								break;
							}
						}
					}
					else{
						// The left button adds a point unless one lies within twice the thickness
						// or within 2 pixels horizontally; with thickness 3, a click 4 columns and
						// 30 rows from a point is added, one 2 columns away is refused.
						while (iterator.hasNext()) {
							Point tmp = iterator.next();
							if(tmp.distance(e.getPoint()) < contour.getCurve(octVol.getCurrentInd()).getThickness()*2
									|| Math.abs(tmp.x - x) < 3){
								proximityFlag = true;
								break;
							}
						}
						

						if (!proximityFlag){
							if(globalContour){
								contour.addGlobalPoint(new Point(x, y));
								recalculateSVP();
							}
							else{
								contour.getCurve(octVol.getCurrentInd()).addPoint(new Point(x, y));
								slicesToUpdate.add(octVol.getCurrentInd());
								recalculateSVP(slicesToUpdate);
							}
						}
					}		
					expPane.repaint();
				}
				else{
					// A plain click moves the crosshair column.
					moveCrosshair(e.getPoint().x);
				}
			}
		}

		/**
		 * On a left press, records the point under the cursor and the x range it may be dragged
		 * in.
		 */
		public void mousePressed(MouseEvent e) {
			if(expPane.hasOCT()){
				svpContour contour = expPane.getContour();
				Iterator<Point> valueiterator;
				valueiterator = contour.getCurve(octVol.getCurrentInd()).getPoints();
				if(e.getButton() == MouseEvent.BUTTON3){
				}
				else if(e.getButton() == MouseEvent.BUTTON1){
					// prev starts at x = -1 to mark that no earlier point exists.
					Point tmp, prev;
					prev = new Point(-1, 0);
					while (valueiterator.hasNext()) {
						tmp = valueiterator.next();
						if(tmp.distance(e.getPoint()) < contour.getCurve(octVol.getCurrentInd()).getThickness()){
							toMove = tmp;
							lastPoint = null;
							try{
								// Between neighbours the range keeps 3 pixels clear of each: with
								// points at 20, 60 and 110, pressing 60 allows 23 to 107; the
								// first point may go from 0 to its neighbour's x.
								if(prev.x != -1){
									xMinMove = prev.x+3;
									tmp = valueiterator.next();
									xMaxMove = tmp.x-3;
								}
								else{
									xMinMove = 0;
									tmp = valueiterator.next();
									xMaxMove = tmp.x;
								}
							}
							catch(NoSuchElementException ne){
								// With no next point, xMaxMove is the point's own x, so it can
								// only move left.
								xMaxMove = toMove.x;
							}
						}
						prev.setLocation(tmp);
					}
					// When no point is hit, toMove stays null and the press location is recorded.
					if(toMove == null){
						startPoint = e.getPoint();
					}
				}
			}
		}
		
		public void mouseReleased(MouseEvent e) {
			if(expPane.hasOCT() && expPane.drawPoints()){
				svpContour contour = expPane.getContour();
				// A change is committed only if a drag set lastPoint, replacing the point at its
				// old x with the last dragged position.
				if(toMove != null && lastPoint != null){
					if(globalContour){
						contour.moveGlobalPoint(toMove.x, lastPoint);
						toMove = null;
						lastPoint = null;
						recalculateSVP();
					}
					else{
						contour.getCurve(octVol.getCurrentInd()).replacePoint(toMove.x, lastPoint);
						toMove=  null;
						lastPoint=  null;
						slicesToUpdate.add(octVol.getCurrentInd());
						recalculateSVP(slicesToUpdate);
					}
				}
			}
			// A press on a point that ends without a drag lets go of the point too.
			toMove = null;
		}
		public void mouseEntered(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}
		public void mouseDragged(MouseEvent e) {
			if(expPane.hasOCT()){
				// Inside the range the point moves live; outside it, or with no point held, the
				// drag moves the crosshair instead and the point stays at its last in-range
				// position.
				if(toMove != null && e.getX() <= xMaxMove && e.getX() >= xMinMove){
					svpContour contour = expPane.getContour();
					lastPoint = (Point) e.getPoint().clone();
					contour.getCurve(octVol.getCurrentInd()).movePoint(toMove.x, e.getPoint());
					expPane.repaint();
				}
				else
					moveCrosshair(e.getPoint().x);
			}
		}
		public void mouseMoved(MouseEvent e) {}
	}
	/**
	 * Mouse handler for the projection pane: positions the crosshair, drags the range bounds while
	 * a configuration window shows them, and selects smoothing rectangles.
	 */
	class SVPMouseDetector implements MouseListener, MouseWheelListener, MouseMotionListener
	{
		Point startPoint;
		Rectangle selected;
		Timer endSelection;
		/**
		 * Which range bound is being dragged; all are cleared on release.
		 */
		boolean topSelected, bottomSelected, rightSelected, leftSelected;
		
		/**
		 * Points outside the pane are ignored; a selected bound moves in the order top, bottom,
		 * right, left, and with none selected the crosshair follows.
		 */
		private void crosshairRelocator(Point e){
			if(!svpPane.contains(e))
				return;
			if(topSelected){
				cfgPane.setTopIndex(svpPane.getYind((int)e.getY(), octVol.numBScans));
				svpPane.repaint();
			}
			else if(bottomSelected){
				cfgPane.setBottomIndex(svpPane.getYind((int)e.getY(), octVol.numBScans));
				svpPane.repaint();
			}
			else if(rightSelected){
				customPane.setRightBound(e.getLocation().x);
				svpPane.repaint();
			}
			else if(leftSelected){
				customPane.setLeftBound(e.getLocation().x);
				svpPane.repaint();
			}
			else
				moveCrosshair(e);
		}
		
		public void mouseWheelMoved(MouseWheelEvent e) {
			if(!svpPane.hasSVP())
				return;
			int notches = e.getWheelRotation();


			// The wheel steps one frame and stops at either end; the new index is queued for a
			// per-slice update.
			if (notches < 0 && octVol.getCurrentInd()>0) {
				octVol.prev();
				slicesToUpdate.add(octVol.getCurrentInd());
				expPane.setFrame(octVol.getCurrentInd(), expPane.getModifiable() || e.isControlDown());
				recalculateSVP(slicesToUpdate);
				// The crosshair row is height times index over frame count with integer division:
				// 640 × 47 / 128 = 235.
				svpPane.setCrosshairHeight((int)(svpPane.getPreferredSize().getHeight() 
						* octVol.getCurrentInd()) / octVol.numBScans);
				expPane.repaint();
			}
			else if(notches > 0 && octVol.getCurrentInd()<octVol.numBScans-1){
				octVol.next();
				slicesToUpdate.add(octVol.getCurrentInd());
				expPane.setFrame(octVol.getCurrentInd(), expPane.getModifiable() || e.isControlDown());
				recalculateSVP(slicesToUpdate);
				svpPane.setCrosshairHeight((int)(svpPane.getPreferredSize().getHeight() 
						* octVol.getCurrentInd()) / octVol.numBScans);
				expPane.repaint();
			}
		}
		
		public void mouseClicked(MouseEvent e) {
			if (SwingUtilities.isLeftMouseButton(e) && svpPane.hasSVP()) {
				crosshairRelocator(e.getPoint());
				try{
					UserActionStack actionStack = UserActionStack.getInstance();
					// A break marker goes onto the undo stack after each click; if the stack
					// refuses it, the exception is ignored.
					actionStack.push(actionStack.new BreakAction());
				}
				catch(UserActionStack.IgnoredActionException ie){}
			}
		}
		
		public void mousePressed(MouseEvent e) {
			if (SwingUtilities.isLeftMouseButton(e) && svpPane.hasSVP()) {
				if(svpPane.selector != null){
					// A press within 15 pixels of a bound selects it: a top bound at row 100 is
					// picked for rows 86 to 114; several may be selected at once, and
					// crosshairRelocator takes the first in its order.
					int SELECT_RANGE = 15;
					int y = e.getPoint().y;
					if(y > svpPane.getYpos(cfgPane.getTopIndex())-SELECT_RANGE
							&& y < svpPane.getYpos(cfgPane.getTopIndex())+SELECT_RANGE)
						topSelected=true;
					if(y > svpPane.getYpos(cfgPane.getBottomIndex())-SELECT_RANGE
							&& y < svpPane.getYpos(cfgPane.getBottomIndex())+SELECT_RANGE)
						bottomSelected=true;
					if(svpPane.hselector != null){
						int x = e.getPoint().x;
						if(x > customPane.getLeftBound()-SELECT_RANGE
								&& x < customPane.getLeftBound()+SELECT_RANGE)
							leftSelected=true;
						if(x > customPane.getRightBound()-SELECT_RANGE
								&& x < customPane.getRightBound()+SELECT_RANGE)
							rightSelected=true;
					}
				}
				// With smoothing active and no pending rectangle, the press starts a selection;
				// otherwise it moves the crosshair or the selected bound.
				if(selected == null && smoothingToolActive)
				{
					startPoint = e.getPoint();
					selected = new Rectangle(e.getPoint());
				}
				else
					crosshairRelocator(e.getPoint());
			}
		}
		
		public void mouseReleased(MouseEvent e) {
			if (SwingUtilities.isLeftMouseButton(e) && svpPane.hasSVP()){
				topSelected = bottomSelected = rightSelected = leftSelected = false;
				if(smoothingToolActive && selected != null){
					// The action stack is told to ignore before the contour is replaced.
					UserActionStack.getInstance().ignore();
					// smooth contour
					svpPane.setSelection(null);
					svpPane.repaint();
					svpContour oldContour = expPane.getContour();
					ContourSmoother s = new ContourSmoother(
							oldContour, octVol.getOCTHeight());
					svpContour newCont;
					// Rectangle x values are columns, while its y values become frame indices
					// through getYind; average smoothing takes four bounds, and the up and down
					// modes add smoothUp's state.
					if(menuBar.smoothAvg.getState())
						newCont = s.smoothContour(
							selected.x, 
							svpPane.getYind(selected.y, octVol.numBScans),
							selected.x + selected.width, 
							svpPane.getYind(selected.y + selected.height, octVol.numBScans));
					else
						newCont = s.smoothContour(
							selected.x, 
							svpPane.getYind(selected.y, octVol.numBScans),
							selected.x + selected.width, 
							svpPane.getYind(selected.y + selected.height, octVol.numBScans),
							menuBar.smoothUp.getState());
					// The smoothed copy replaces the old contour in its slot, and unless a
					// segmentation is running the replacement is recorded for undo.
					for(int i=0; i<contours.size(); i++){
						if(contours.get(i) == oldContour){
							contours.set(i, newCont);
							if(!segmentInProgress)
							{
								UserActionStack actionStack = UserActionStack.getInstance();
								actionStack.record();
								actionStack.push(actionStack.new ReplaceContourAction(contours, oldContour, i, expPane));
							}
							break;
						}
					}
					menuBar.refreshContourMenu();
					expPane.setContour(newCont);
					expPane.repaint();
					recalculateSVP();
					selected = null;
				}
			}
		}
		
		public void mouseEntered(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}
		
		public void mouseDragged(MouseEvent e) {
			if(SwingUtilities.isLeftMouseButton(e) && svpPane.hasSVP())
			{
				if(startPoint != null && smoothingToolActive){
					// Rectangle.add grows the rectangle to include the current point, so dragging
					// up or left from the start works as well.
					Rectangle r = new Rectangle(startPoint);
					r.add(e.getPoint());
					svpPane.setSelection(r);
					svpPane.repaint();
					selected = r;
				}
				else
					crosshairRelocator(e.getPoint());
			}
		}
		public void mouseMoved(MouseEvent e) {}
	}
	
	/**
	 * windowClosing fires for closes from the window's own controls, not for dispose(); the
	 * listener detaches itself, and each new configuration frame gets a new one.
	 */
	class CfgWindowDetector extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			svpPane.endSelectBorders();
			svpPane.repaint();
			e.getWindow().removeWindowListener(this);
		}
	}
	class MainWindowDetector extends WindowAdapter{
		/**
		 * Closing vertFrame only unchecks its menu item; the other frames ask before exiting the
		 * program.
		 */
		public void windowClosing(WindowEvent e) {
			if(e.getSource() == vertFrame){
				menuBar.showVertical.setSelected(false);
				return;
			}
			int option = JOptionPane.showConfirmDialog(e.getWindow(),
			        "Are you sure you want to quit?","",
			        JOptionPane.YES_NO_OPTION);
			if(option == JOptionPane.YES_OPTION)
				System.exit(0);
		}
	}
	class ParameterFrameDetector implements ChangeListener{
		public void stateChanged(ChangeEvent e) {
			Object source = e.getSource();
			if (source == paramFrame.thicknessSlider) {
				JSlider slider = (JSlider)source;           
				// A slider value of 0 is ignored.
				if (slider.getValue() > 0) {
					expPane.setThickness(slider.getValue());
					if(globalContour)
						recalculateSVP();
					else{
						slicesToUpdate.add(octVol.getCurrentInd());
						recalculateSVP(slicesToUpdate);
					}
					expPane.repaint();
				}
			}
		}
	}
	
	class VertSliceThreadDetector implements PropertyChangeListener{
		public void propertyChange(PropertyChangeEvent evt) {
			// Fills the vertical window with the slice image; it checks the field, so it acts on
			// the newest worker.
			if ("state".equals(evt.getPropertyName())) {
				if (vertSliceWorker.getState() == SwingWorker.StateValue.DONE) {
						try {
							vertFrame.getContentPane().removeAll();
							vertFrame.getContentPane().setLayout(new FlowLayout());
							vertFrame.getContentPane().add(
									new JLabel(new ImageIcon(vertSliceWorker.get())));
							vertFrame.pack();
							vertFrame.setVisible(true);
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						}	
				}
			}
		}
	    
	}
	
	class LoadCoordThreadDetector implements PropertyChangeListener{
		public void propertyChange(PropertyChangeEvent evt) {
			if ("state".equals(evt.getPropertyName())) {
				if (coordLoadWorker.getState() == SwingWorker.StateValue.DONE) {
					try {
						svpContour c = coordLoadWorker.get();
						c.setName(lastLoadedContourName);
						// The file name is cut at its first ".csv": ILM.csv becomes ILM.
						if(lastLoadedContourName.contains(".csv")){
							c.setName(lastLoadedContourName.substring(0, lastLoadedContourName.indexOf(".csv")));
						}
						contours.add(c);
						expPane.setContour(c);
						menuBar.refreshContourMenu();
						recalculateSVP();
					} catch (InterruptedException ex) {
						Logger.getLogger(OCT_Viewer.class.getName()).log(Level.SEVERE, null, ex);
					} catch (ExecutionException ex) {
						Logger.getLogger(OCT_Viewer.class.getName()).log(Level.SEVERE, null, ex);
					}
					catch (CancellationException ex) {
					}
					expPane.repaint();
					// The listener detaches after handling DONE, including after a failure.
					coordLoadWorker.removePropertyChangeListener(this);
				}
			}
		}
	}
	
	class PhaseCorrThreadDetector implements PropertyChangeListener{

		public void propertyChange(PropertyChangeEvent evt) 
		{
			if ("state".equals(evt.getPropertyName()))
			{
				// Every state change of either worker, including STARTED, clears the undo history.
				UserActionStack.getInstance().clearAll();
				if(evt.getSource().equals(pcwBackCorr))
				{					
					if(pcwBackCorr.getState() == SwingWorker.StateValue.DONE)
					{
						recalculateSVP();
						refreshVertSlice();
					}
				}
				if(evt.getSource().equals(pcwForCorr))
				{
					if(pcwForCorr.getState() == SwingWorker.StateValue.DONE)
					{
						recalculateSVP();
						refreshVertSlice();
					}
				}
				// Work ends once each direction is either absent (null) or DONE; the facet bar is
				// then removed and both fields are nulled so the next alignment starts clean.
				if((evt.getSource().equals(pcwForCorr) || evt.getSource().equals(pcwBackCorr)) &&
						(pcwForCorr == null ||pcwForCorr.getState() == SwingWorker.StateValue.DONE) && 
						(pcwBackCorr == null || pcwBackCorr.getState() == SwingWorker.StateValue.DONE))
				{
					System.out.println("Done correlating!");
					viewFrame.remove(facetBar);
					if(pcwBackCorr != null)
					{
						pcwBackCorr.removePropertyChangeListener(this);
					}
					if(pcwForCorr != null)
					{
						pcwForCorr.removePropertyChangeListener(this);
					}
					pcwBackCorr = null;
					pcwForCorr = null;
					viewFrame.validate();
					viewFrame.pack();
				}
			}
			else if("progress".equals(evt.getPropertyName()))
			{
				
				
				if(evt.getSource().equals(pcwForCorr))
				{
					// animate forward phase correlation
					int progind = (Integer) evt.getNewValue();
					// The forward facet is index 1 when a backward worker exists, matching the
					// range order set in alignVolume.
					if(pcwBackCorr != null)
						facetBar.setFacetProgress(1, progind);
					else
						facetBar.setFacetProgress(0, progind);
					
				}
				else if(evt.getSource().equals(pcwBackCorr))
				{
					// animate backwards phase correlation
					int progind = (Integer) evt.getNewValue();
					facetBar.setFacetProgress(0, progind);
					
				}
			}
		}
		
	}
	
	class SVPThreadDetector implements PropertyChangeListener{
		public void propertyChange(PropertyChangeEvent evt) {
			if ("state".equals(evt.getPropertyName())) {
				// The result is taken from the worker the field names.
				if (svpCalcWorker.getState() == SwingWorker.StateValue.DONE) {
					try {
						svpPane.setSVP(svpCalcWorker.get());
						// Slices are cleared only after a result arrives; a failed or cancelled
						// run leaves them for the next calculation.
						slicesToUpdate.clear();
					} catch (InterruptedException ex) {
						Logger.getLogger(OCT_Viewer.class.getName()).log(Level.SEVERE, null, ex);
					} catch (ExecutionException ex) {
						Logger.getLogger(OCT_Viewer.class.getName()).log(Level.SEVERE, null, ex);
					}
					catch (CancellationException ex) {
						// a cancelled calculation is replaced by a newer one
					}
					viewFrame.revalidate();
					viewFrame.pack();
					svpPane.repaint();
					// The detector is detached from the finished worker; recalculateSVP attaches
					// it to each new one.
					svpCalcWorker.removePropertyChangeListener(this);
				}
			}
		}
	}

	class LoadVidThreadDetector implements PropertyChangeListener{
		public void propertyChange(PropertyChangeEvent evt) {
			if ("state".equals(evt.getPropertyName())) {
				// On DONE, installs the loaded volume in every pane, computes the first projection
				// and resets the contours; a failed or empty load leaves the viewer unchanged.
				if (vidImpWorker.getState() == SwingWorker.StateValue.DONE) {
					vidImpWorker.removePropertyChangeListener(this);
					OCTVolume loaded = null;
					try {
						loaded = vidImpWorker.get();
					} catch (InterruptedException ex) {
						Logger.getLogger(OCT_Viewer.class.getName()).log(Level.SEVERE, null, ex);
					} catch (ExecutionException ex) {
						Logger.getLogger(OCT_Viewer.class.getName()).log(Level.SEVERE, null, ex);
					}
					// A file that failed to load or gave no frames leaves the viewer as it was.
					if(loaded == null || loaded.numBScans == 0){
						ErrorPane.getInstance().addCritErr("No frames could be loaded from " + currentPath.getName());
						viewFrame.remove(progBar);
						viewFrame.pack();
						return;
					}
					octVol = loaded;
					svpPane.setNumBScans(octVol.numBScans);
					expPane.setOCT(octVol);
					expPane.initVidFrame();
					cfgPane = new CfgPane(octVol, svpPane);
					cfgPane.getStartButton().addActionListener(menuBar.menuList);
					// This first worker has no detector; get() blocks the event thread until the
					// projection is ready.
					svpCalcWorker = new SVPCalcWorker(octVol, expPane.getContour());
					svpCalcWorker.execute();
					try {
						svpPane.updatePane(svpCalcWorker.get(), octVol.getScanHeightRatio());
					} catch (InterruptedException ex) {
						Logger.getLogger(OCT_Viewer.class.getName()).log(Level.SEVERE, null, ex);
					} catch (ExecutionException ex) {
						Logger.getLogger(OCT_Viewer.class.getName()).log(Level.SEVERE, null, ex);
					}
					// initialized becomes true only after svpCalcWorker exists, which
					// recalculateSVP needs.
					initialized = true;
					viewFrame.remove(progBar);
					menuBar.enableOCTOptions();
					reInitPanes();
					// Old contours are discarded and replaced by a single hidden Start Contour.
					contours.clear();
					svpContour toAdd = new svpContour(octVol.numBScans, octVol.getOCTWidth(), octVol.getOCTHeight(),true, false);
					toAdd.setName("Start Contour");
					toAdd.setVisible(false);
					contours.add(toAdd);
					menuBar.refreshContourMenu();
					expPane.setContour(toAdd);
					if(((VideoLoadWorker) vidImpWorker).isOCT()){
						int result = JOptionPane.showConfirmDialog(svpPane,
								"Flip OCT vertically?",
								"OCT Loaded", JOptionPane.YES_NO_OPTION);
						if(result == JOptionPane.YES_OPTION){
							octVol.applyFilter(octVol.new ImageProcessor(null){
								public BufferedImage process(BufferedImage image) {
									// Scaling y by -1 after translating by -height maps y to
									// height - y: with height 480, row 0 goes to 480 and row 480
									// to 0, mirroring the frame top to bottom.
									AffineTransform tx = AffineTransform.getScaleInstance(1, -1);
								    tx.translate(0, -image.getHeight(null));
								    AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
								    return op.filter(image, null);
								}}, OCT_Viewer.this.getThis());
						}
					}
				}
			} 
			else if ("progress".equals(evt.getPropertyName())) {
				int progind = (Integer) evt.getNewValue();
				progBar.setValue(progind);
			}
		}
	}
	
	/**
	 * Removes the progress bar when the save worker is done and forwards its progress meanwhile.
	 */
	class SaveVidThreadDetector implements PropertyChangeListener{
		public void propertyChange(PropertyChangeEvent evt) {
			if ("state".equals(evt.getPropertyName())) {
				if (vidExpWorker.getState() == SwingWorker.StateValue.DONE) {
					vidExpWorker.removePropertyChangeListener(this);
					viewFrame.remove(progBar);
					viewFrame.pack();
				}
			}
			else if ("progress".equals(evt.getPropertyName())) {
				int progind = (Integer) evt.getNewValue();
				progBar.setValue(progind);
			}
		}
	}

	/**
	 * Tracks a segmentation run: counts finished and failed frames and started and finished
	 * threads, updates the progress bar, recomputes each finished slice, and lets the Stop button
	 * cancel every started worker.
	 */
	class SegmentThreadDetector implements PropertyChangeListener{
		/**
		 * totalFrames defaults to 1, which is what segmentFrame's detector keeps, since it never
		 * sets it.
		 */
		private int progress=0, totalFrames=1;
		private int threadsDone=0, totalThreads=0;
		private int failedFrames=0;
		
		JButton stopButton;
		ArrayList<SwingWorker<Void, Void>> segmentThreads = 
				new ArrayList<SwingWorker<Void, Void>>();
		
		public SegmentThreadDetector(){
			stopButton = new JButton("Stop");
			stopButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					for(SwingWorker<Void, Void> w : segmentThreads){
						System.out.println("Stopping thread: " + w);
						w.cancel(true);
					}
				}});
		}
		
		/**
		 * Resets the counters, leaving totalFrames and the worker list as they are.
		 */
		public void reinit(){
			progress = 0;
			threadsDone = 0;
			totalThreads = 0;
			failedFrames = 0;
		}
		
		public void setTotalFrames(int totalFrames){
			this.totalFrames = totalFrames;
		}
		public void setTotalThreads(int totalThreads){
			this.totalThreads = totalThreads;
		}
		
		public void propertyChange(PropertyChangeEvent evt) {
			if ("framedone".equals(evt.getPropertyName())) {
				progress++;
				// Percentage done with integer division: 40 of 81 frames gives 4000 / 81 = 49.
				progBar.setValue(progress*100/totalFrames);
				int progind = (Integer) evt.getNewValue();
				// Only the finished frame's slice is recomputed, and expPane repaints when that
				// frame is on screen.
				ArrayList<Integer> list = new ArrayList<Integer>();
				list.add(new Integer(progind));
				recalculateSVP(list);
				if(octVol.getCurrentInd() == progind)
					expPane.repaint();
			}
			
			else if ("segmentfail".equals(evt.getPropertyName()))
			{
				failedFrames++;
			}
			else if("threadstart".equals(evt.getPropertyName())){
				// Each starting worker is kept so Stop can cancel it, and the bar and Stop button
				// are placed in row 1.
				segmentThreads.add((SwingWorker<Void, Void>)evt.getSource());
				GridBagConstraints c = new GridBagConstraints();
				c.fill = GridBagConstraints.BOTH;
				c.weightx = 0.5;
				c.gridwidth = 1;
				c.gridx = 0;
				c.gridy = 1;
				viewFrame.add(progBar, c);

				progBar.setValue(0);
				c.gridx = 1;
				c.weightx = 0;
				c.fill = GridBagConstraints.NONE;
				viewFrame.add(stopButton, c);
				viewFrame.pack();
				segmentInProgress = true;
				// Editing is turned off and locked for the duration of the run.
				expPane.setModifiable(false);
				menuBar.modifiable.setSelected(false);
				menuBar.modifiable.setEnabled(false);
				totalThreads++;
				System.out.println("New thread started, total threads: " + totalThreads);
			}
			else if("threaddone".equals(evt.getPropertyName())){
				threadsDone++;
				System.out.println("Threads Done: " + threadsDone);
				// The run ends when every started thread is done or all frames are counted; the
				// widgets are removed and the counters reset.
				if(threadsDone == totalThreads || progress == totalFrames){
					System.out.println("Done segmenting!");
					if(failedFrames > 0){
						System.out.println(failedFrames + " frames failed segmentation.");
					}
					segmentInProgress = false;
					menuBar.modifiable.setEnabled(true);
					viewFrame.remove(stopButton);
					viewFrame.remove(progBar);					
					viewFrame.validate();
					viewFrame.pack();
					reinit();
				}
			}
		}
	}
}
