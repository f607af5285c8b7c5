/*
 * Shows a background image with four draggable orange crop lines and an entry bar for width,
 * height and display-line count, and keeps the rectangle `displayCrop` in step with those lines.
 * `init` must run first, because painting and every listener read the image, the rectangle and the
 * lines it creates. Mouse presses pick one line, or the whole band, to move. Drags then update the
 * line, the rectangle and the text boxes together. Typing a line count into the bar grows or
 * shrinks the band about its centre. A single shared instance is handed out by `getInstance`.
 */
package valnovex;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DisplayLinePane extends JPanel {
	private static DisplayLinePane instance = null;
	private InterpBar interpBar;
	/**
	 * Background image; its height bounds every vertical move of the crop band.
	 */
	private BufferedImage dispLineIm = null;
	/**
	 * The y and x fields hold the top and left line positions, while height and width hold the
	 * bottom line's y and the right line's x, not spans.
	 */
	private Rectangle displayCrop;
	private Dimension displaySize;
	private CropLine top, bottom, left, right;
	/**
	 * Band size in rows, kept as bottom y minus top y (for example 250 - 150 = 100).
	 */
	int dispLines;
	/**
	 * One listener object takes both press/release and drag events, so the line it selects on
	 * press is the one it moves on drag.
	 */
	private DisplayLinePane() {
		interpBar = new InterpBar(this);
		LineListener l = new LineListener(this);
		addMouseListener(l);
		addMouseMotionListener(l);
		this.setLayout(new BorderLayout());
		this.add(interpBar, BorderLayout.PAGE_END);
	}
	/**
	 * Resets the crop to the whole image and rebuilds all four lines. Any earlier crop or
	 * selection is discarded.
	 */
	public void init(BufferedImage bkgrd) {
		dispLineIm = bkgrd;
		//Start out as exactly the image size
		displayCrop = new Rectangle(0, 0, bkgrd.getWidth(), bkgrd.getHeight());
		displaySize = new Dimension(bkgrd.getWidth(), bkgrd.getHeight());
		dispLines = displayCrop.height-displayCrop.y;
		interpBar.widthInterp.setText(String.valueOf(displaySize.width));
		interpBar.heightInterp.setText(String.valueOf(displaySize.height));
		interpBar.dispLinesBox.setText(String.valueOf(displayCrop.height-displayCrop.y));
		// Each line spans the full image in one axis and is only allowed to move in the other, as
		// set by `setAdjustableDirection`.
		bottom = new CropLine(0, displayCrop.height, bkgrd.getWidth(), displayCrop.height);
		bottom.setAdjustableDirection("y");
		top = new CropLine(0, displayCrop.y,dispLineIm.getWidth(), displayCrop.y);
		top.setAdjustableDirection("y");
		left = new CropLine(displayCrop.x, 0, displayCrop.x, dispLineIm.getHeight());
		left.setAdjustableDirection("x");
		right = new CropLine(displayCrop.width, 0, displayCrop.width, dispLineIm.getHeight());
		right.setAdjustableDirection("x");
		// The height adds the entry bar so that the whole image stays visible above it.
		this.setPreferredSize(new Dimension(dispLineIm.getWidth(), dispLineIm.getHeight()+interpBar.getPreferredSize().height));
	}
	public Rectangle getCrop() {
		return displayCrop;
	}

	/**
	 * Returns null if either box holds text that `Integer.parseInt` rejects, so callers must
	 * handle null.
	 */
	public Dimension getInterpSize() {
		try {
		return new Dimension(Integer.parseInt(interpBar.widthInterp.getText()),
							 Integer.parseInt(interpBar.heightInterp.getText()));
		} catch (NumberFormatException e) {
			return null;
		}
	}
	public JButton getFinishButton() {
		return interpBar.finish;

	}
	/**
	 * Bottom bar of labelled text fields plus the Finish button, which is exposed to other code
	 * through `getFinishButton`.
	 */
	class InterpBar extends JPanel {
		JButton finish = new JButton("Finish");
		JLabel widthLabel = new JLabel("Width: "), heightLabel = new JLabel("Height: "),
			dispLabel=new JLabel("Display Lines: ");
		JTextField widthInterp = new JTextField(5), heightInterp = new JTextField(5), dispLinesBox = new JTextField(5);
		private final JPanel p;

		protected InterpBar(JPanel parent) {
			p = parent;
			this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			this.add(widthLabel);
			this.add(widthInterp);
			this.add(Box.createHorizontalGlue());
			this.add(heightLabel);
			this.add(heightInterp);
			this.add(Box.createHorizontalGlue());
			this.add(dispLabel);
			this.add(dispLinesBox);
			this.add(finish, BorderLayout.LINE_END);
			// Enter in the display-lines box resizes the band around its current centre.
			dispLinesBox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Input that does not parse restores the last good count and leaves the lines
					// untouched.
					int newlines = 0;
					try {
						newlines = Integer.valueOf(dispLinesBox.getText());
					} catch (NumberFormatException ex) {
						dispLinesBox.setText(String.valueOf(dispLines));
						return;
					}
					// Counts equal to or above the image height are refused and the box is reset.
					if (newlines < dispLineIm.getHeight()) {
						if (newlines > dispLines) {//Get bigger!
							//For some reason, remainder is the larger of the two
							int tremainder = ((int)top.y1+(int)Math.ceil((dispLines-newlines)/2.0));
							int bremainder = ((int)bottom.y1-(int)Math.floor((dispLines-newlines)/2.0));
							System.out.println("tre: "+tremainder+"bre "+bremainder);
							// When the top would go above row 0, it is pinned there and the bottom
							// is moved by the overshoot so the band keeps its size. For example,
							// top at 3 growing by 10 gives top 0 and bottom at the old bottom + 5
							// + 2.
							if (tremainder < 0) {//easy
								displayCrop.y=0;
								top.updateLocation(displayCrop.y);
								displayCrop.height=bremainder-tremainder;
								bottom.updateLocation(displayCrop.height);
							} else if (bremainder > dispLineIm.getHeight()) {
								// When the bottom would pass the image edge, it is pinned to the
								// image height and the top is pulled up by the same overshoot.
								displayCrop.y = tremainder+(dispLineIm.getHeight()-bremainder);
								top.updateLocation(displayCrop.y);
								displayCrop.height = dispLineIm.getHeight();
								bottom.updateLocation(displayCrop.height);
							} else {
								displayCrop.y=tremainder;
								displayCrop.height=bremainder;
								top.updateLocation(tremainder);
								bottom.updateLocation(bremainder);
							}
						} else if (newlines < dispLines) {
							// Shrinking from 100 to 89 lines gives a diff of 11, so the top moves
							// down 6 (ceil) and the bottom moves up 5 (floor).
							int tremainder = ((int)top.y1+(int)Math.ceil((dispLines-newlines)/2.0));
							int bremainder = ((int)bottom.y1-(int)Math.floor((dispLines-newlines)/2.0));
							System.out.println(tremainder+","+bremainder);
							displayCrop.y = tremainder;
							displayCrop.height = bremainder;
							top.updateLocation(tremainder);
							bottom.updateLocation(bremainder);

						}
						// Reached for an equal count too, which only rewrites the box and
						// repaints.
						dispLines = newlines;
						dispLinesBox.setText(String.valueOf(dispLines));
						p.repaint();
					} else {
						dispLinesBox.setText(String.valueOf(dispLines));
					}

				}
			});

		}
	}

	/**
	 * Selects a crop line or the whole band on press, moves it on drag, and clears the selection
	 * on release.
	 */
	class LineListener implements MouseListener, MouseMotionListener {
		private final JPanel parent;
		private final Rectangle mp = new Rectangle(1,1,1,1);
		/**
		 * Set when the press lands inside the crop but on no line, so that a drag moves the band
		 * without changing its size.
		 */
		private boolean adjustDisplines = false;
		protected LineListener(JPanel parent) {
			this.parent = parent;
		}
		@Override
		public void mouseClicked(MouseEvent e) {}
		@Override
		public void mousePressed(MouseEvent e) {

			Graphics2D g2 = (Graphics2D) parent.getGraphics();
			// A wide stroke makes `hit` test against an 11-pixel-thick outline, giving roughly 5
			// pixels of grab tolerance on each side of a line.
			g2.setStroke(new BasicStroke(11.0f));
			Rectangle pixloc = new Rectangle(e.getX(), e.getY(), 1,1);
			// Checked in the order top, bottom, left, right. Where lines overlap, the first match
			// wins.
			if (g2.hit(pixloc, top, true)) {
				top.setAdjustable(true);
				System.out.println("Top hit");
			} else if (g2.hit(pixloc, bottom, true)) {
				bottom.setAdjustable(true);
				System.out.println("Bottom hit");
			} else if (g2.hit(pixloc, left, true)) {
				left.setAdjustable(true);
			} else if (g2.hit(pixloc, right, true)) {
				right.setAdjustable(true);
			} else if (displayCrop.contains(e.getPoint())) {
				System.out.println("Contains the mouse click!");
				adjustDisplines=true;
			}
			g2.dispose();
		}
		@Override
		public void mouseReleased(MouseEvent e) {
			// Every flag is cleared, whichever one was set.
			top.setAdjustable(false);
			bottom.setAdjustable(false);
			left.setAdjustable(false);
			right.setAdjustable(false);
			adjustDisplines=false;
		}
		@Override
		public void mouseEntered(MouseEvent e) {}
		@Override
		public void mouseExited(MouseEvent e) {}
		@Override
		public void mouseDragged(MouseEvent e) {
			// The bounds are those of this pane, reduced by the entry bar's height so drags over
			// the bar are ignored.
			Rectangle r = parent.getBounds();
			r.height-=interpBar.getPreferredSize().height; //only want to count bound of drawable space
			//So, so far I can only drag one bar
			Point p = e.getPoint();
			// Each line move must leave at least 10 pixels between opposite lines, otherwise the
			// drag step is dropped.
			if (r.contains(p)) {
				//so, assuming nothing is adjustable by default...
				if (top.getAdjustable() && p.getY() < bottom.y1-10f) {
					top.updateLocation(p);
					displayCrop.y = p.y;
					// Top and bottom moves also rewrite the height box with the new row count.
					dispLines = displayCrop.height - displayCrop.y;
					interpBar.dispLinesBox.setText(String.valueOf(dispLines));
					interpBar.heightInterp.setText(String.valueOf(dispLines));
				} else if (bottom.getAdjustable() && p.getY() > top.y1+10f) {
					bottom.updateLocation(p);
					displayCrop.height = p.y;
					dispLines = displayCrop.height - displayCrop.y;
					interpBar.dispLinesBox.setText(String.valueOf(dispLines));
					interpBar.heightInterp.setText(String.valueOf(dispLines));
				} else if (left.getAdjustable() && p.getX() < right.x1-10f) {
					left.updateLocation(p);
					displayCrop.x = p.x;
				} else if (right.getAdjustable() && p.getX() > left.x1+10f) {
					right.updateLocation(p);
					displayCrop.width = p.x;
				} else if(adjustDisplines && p.y-dispLines/2 > 0 && p.y+dispLines/2 < dispLineIm.getHeight()) {
					//Maintain display lines
					displayCrop.y = p.y-dispLines/2;
					// Centres the band on the cursor with the same row count. For example, 100
					// lines with the cursor at y 200 gives top 150 and bottom 250. The move is
					// skipped unless both edges stay strictly inside the image.
					top.updateLocation(displayCrop.y);
					displayCrop.height = p.y+dispLines/2;
					bottom.updateLocation(displayCrop.height);

				}
				parent.repaint();
			}

		}
		@Override
		public void mouseMoved(MouseEvent e) {}
	}

	/**
	 * The holder class is loaded only on the first `getInstance` call, so the pane is built lazily
	 * under the JVM's class-initialisation lock.
	 */
	private static class SingletonHolder {
		public static final DisplayLinePane INSTANCE = new DisplayLinePane();
	}

	public static DisplayLinePane getInstance() {
		return SingletonHolder.INSTANCE;
	}
	@Override
	protected void paintComponent(Graphics g) {
		// Draws the image at its natural size, then each line with its coordinate as a label.
		Graphics2D g2 = (Graphics2D) g;
		g.drawImage(dispLineIm,0,0, dispLineIm.getWidth(), dispLineIm.getHeight(), null);
		g2.setStroke(new BasicStroke(4.0f));
		g2.setColor(Color.orange);
		g2.setFont(new Font("SansSerif", Font.BOLD, 14));
		FontMetrics f = g.getFontMetrics();
		//Maybe look into making new lines compatible for drag
		g2.draw(top);
		// The top label sits 15 pixels below its line and the bottom label sits 10 pixels above
		// its line, so both stay inside the band.
		g2.drawString(Integer.toString(displayCrop.y), dispLineIm.getWidth()/2, displayCrop.y+15);
		g2.draw(bottom);
		g2.drawString(Integer.toString(displayCrop.height), dispLineIm.getWidth()/2, displayCrop.height-10);
		g2.draw(left);
		g2.drawString(Integer.toString(displayCrop.x), displayCrop.x+5, dispLineIm.getHeight()/2);
		g2.draw(right);
		// The right label is right-aligned 5 pixels inside its line by subtracting the label's
		// measured width.
		g2.drawString(Integer.toString(displayCrop.width), displayCrop.width-f.stringWidth(Integer.toString(displayCrop.width))-5, dispLineIm.getHeight()/2);


	}
}
