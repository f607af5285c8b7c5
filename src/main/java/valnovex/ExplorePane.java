/*
 * Paints the current B-scan frame of an `OCTVolume` with an optional labelled vertical marker. It
 * also draws the other visible contours, the contour being edited as a translucent band of its
 * thickness with feathered point markers, and a white strip of contour names at the right edge.
 * Setters change shared fields such as the frame index, edit flags and contours, and they reach
 * `sumContour` only while `modifiable` is true. `globalContour` chooses whether thickness and
 * offset apply to every frame or only to the current one. `initVidFrame` needs a volume set first,
 * because it sizes a new contour from it.
 */
package valnovex;

import wellaLia.CFilters;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JPanel;

public class ExplorePane extends JPanel {
	/**
	 * Index of the frame shown and edited, passed through to `octVol` and used to pick each
	 * contour's curve.
	 */
	int frameInd = 0;
	/**
	 * Marker column in image coordinates. `vertlineXScale` multiplies it to get the drawn
	 * position, while the label shows the unscaled value.
	 */
	int vertlineX = 0;
	double vertlineXScale = 0;
	int svpOffset = 0;
	boolean globalContour, modifiable, showcross, showOtherSegments;
	private boolean drawPoints;
	OCTVolume octVol = null;
	/**
	 * Contour under edit. The no-argument constructor leaves it null until `initVidFrame` or
	 * `setContour` runs.
	 */
	svpContour sumContour = null;
	ArrayList<svpContour> contours = null;
	Rectangle[] svpPointHitboxes = null;
	public ExplorePane() {
		setBackground(Color.DARK_GRAY);
	}
	/**
	 * `initVidFrame` reads the volume's frame count and size, so the volume must not be null here.
	 */
	public ExplorePane(OCTVolume inputStack) {
		this.octVol = inputStack;
		initVidFrame();
	}
	public void setOCT(OCTVolume oct) {
		octVol = oct;
		repaint();
	}

	/**
	 * Resets the flags and replaces `sumContour`, which discards any curves edited so far.
	 */
	public void initVidFrame() {
		frameInd = 0;
		globalContour = false;
		modifiable = true;
		showcross = true;
		showOtherSegments = true;
		drawPoints = true;
		vertlineXScale = 1;
		sumContour = new svpContour(octVol.numBScans,octVol.getOCTWidth(), octVol.getOCTHeight(), true, false);
	}

	public boolean hasOCT() {
		if (octVol == null) {
			return false;
		}
		return true;
	}

	public void setGlobalContour(boolean globeset) {
		globalContour = globeset;
	}
	/**
	 * Ignored when not modifiable. Otherwise it sets every frame's thickness, or just the current
	 * frame's thickness.
	 */
	public void setThickness(int thickness) {
		if (modifiable) {
			if (globalContour) {
				sumContour.setGlobalThickness(thickness);
			} else {
				sumContour.setThickness(frameInd, thickness);
			}
		}
	}

	public void setOffset(int offset) {
		if (modifiable) {
			// The offset is stored even when it applies to a single frame, so `getOffset` reports
			// the last value set, not the one for the current frame.
			svpOffset = offset;
			if (globalContour) {
				sumContour.setGlobalOffset(offset);
			} else {
				svpCurve c = sumContour.getCurve(frameInd);
				c.setOffset(offset);
			}
		}
	}
	public void setVerticalLine(int xLoc) {
		vertlineX = xLoc;
	}

	//moving to a different frame index but preserving curvature it might have
	public void setFrame(int ind, boolean tempmod) {
		// With global or locked editing, only the frame changes and curves stay as they are.
		if (globalContour || !modifiable) {//DO NOTHING!
			frameInd = ind;
			octVol.setCurrentFrame(frameInd);
		} else if (tempmod) {
			// The curve is read before the index changes, so its points and thickness come from
			// the frame being left.
			svpCurve c = sumContour.getCurve(frameInd);
			frameInd = ind;
			// Replaces the target frame's curve with a new curve built from the copied points and
			// thickness.
			sumContour.setCurve(new svpCurve(octVol.getOCTWidth(), octVol.getOCTHeight(), c.getTreePoints(), c.getThickness()),frameInd);
			octVol.setCurrentFrame(frameInd);
		} else {
			frameInd = ind;
			octVol.setCurrentFrame(frameInd);
		}
	}

	public void setContour(svpContour newCont) {
		sumContour = newCont;
	}
	public void setContours(ArrayList<svpContour> cont) {
		contours = cont;
	}
	public void setModifiable(boolean set) {
		modifiable = set;
	}

	public void setShowCross(boolean show) {
		showcross = show;
	}
	public void setShowOtherSegments(boolean show) {
		showOtherSegments = show;
	}
	public boolean drawPoints() {
		return drawPoints;
	}
	public void setDrawPoints(boolean draw) {
		drawPoints = draw;
	}

	public boolean getModifiable() {
		return modifiable;
	}

	public svpContour getContour() {
		return sumContour;
	}
	/**
	 * Reads the current frame's curve, so a null `sumContour` throws here.
	 */
	public int getThickness() {
		return sumContour.getCurve(frameInd).getThickness();
	}
	public int getThickness(int ind) {
		return sumContour.getCurve(ind).getThickness();
	}
	public int getOffset() {
		return svpOffset;
	}

	@Override
	public void paintComponent(Graphics g) {
		// Nothing is painted until a volume is set.
		if (octVol!=null) {
			Graphics2D g2 = (Graphics2D) g;
			//Bicubic interpolation for better image quality
			RenderingHints rh = new RenderingHints(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g2.setRenderingHints(rh);
			g.drawImage(octVol.getCurrentFrame(), 0, 0, octVol.getOCTWidth(), octVol.getOCTHeight(),null);
			g2.setStroke(new BasicStroke(2));
			if (showcross) {
				g.setFont(new Font(g.getFont().getFontName(), Font.BOLD, g.getFont().getSize()));
				int linePos = ((int)(vertlineX*vertlineXScale));
				int moveX = 5;
				// Once the marker passes the middle of the preferred width, its label moves 30
				// pixels to the left of the line so it stays on screen.
				if (linePos >= this.getPreferredSize().width/2) {
					moveX = -30;
				}
				g.setColor(OCT_Viewer.orangeCross);

				if (SVGGenerator.isActive) {
					OCTStkUtils.drawStringWithOutlineVector(g, vertlineX + "", linePos+moveX, 15);
				} else {
					OCTStkUtils.drawStringWithOutline(g, vertlineX + "", linePos+moveX, 15);
				}
				g.drawLine(linePos, 0, (linePos), (octVol.getOCTHeight()));
			}
			//Show surfaces beneath contour being edited
			if (contours!= null && contours.size() > 0 && showOtherSegments) {
				for (int i = 0; i < contours.size(); i++) {
					svpContour c = contours.get(i);
					g.setColor(c.getColor());
					// Curves with three points or fewer are skipped.
					if (c.isVisible() && c.getCurve(frameInd).getPointCollection().size() > 3) {
						g2.drawPolyline(c.getCurve(frameInd).getCurveX(),c.getCurve(frameInd).getCurveY(),c.getCurve(frameInd).getCurveX().length);
					}
				}
			}
			if (sumContour != null) {
				Color c = OCT_Viewer.blueCross;
				// Alpha 125 of 255 lets the frame show through the wide band.
				c = new Color(c.getRed(), c.getGreen(), c.getBlue(), 125);//Make opacity a little more transparent
				//So, set the transparent surface beneath
				Stroke temp = g2.getStroke();
				g.setColor(c);
				//Draw contour for transparency masking purposes
				g2.setStroke(new BasicStroke(sumContour.getCurve(frameInd).getThickness()));
				g2.drawPolyline(sumContour.getCurve(frameInd).getCurveX(), sumContour.getCurve(frameInd).getCurveY(), sumContour.getCurve(frameInd).getCurveX().length);
				g.setColor(sumContour.getColor());
				// Restores the 2-pixel stroke so the solid centre line is drawn over the band.
				g2.setStroke(temp);
				g2.drawPolyline(sumContour.getCurve(frameInd).getCurveX(), sumContour.getCurve(frameInd).getCurveY(), sumContour.getCurve(frameInd).getCurveX().length);
				if(drawPoints) {
					g2.setColor(OCT_Viewer.pointColor);
					Iterator<Point> iterator = sumContour.getCurve(frameInd).getPoints();
					// Dot size follows thickness but is clamped to 10..30, so a thickness of 5
					// gives 10 and 40 gives 30.
					int thickness = getThickness();
					if (thickness > 30) {
						thickness = 30;
					} else if (thickness <10) {
						thickness = 10;
					}
					while (iterator.hasNext()) {
						Point tmp = iterator.next();
						Point2D center = new Point2D.Float(tmp.x, tmp.y);
						// The gradient stays solid until 10% of its radius and then fades to fully
						// transparent. `g` and `g2` are the same object, so the colours come from
						// the point colour just set.
						float dist[] = {0.0f, 0.1f, 1.0f};
						Color colors[] = {g.getColor(), g.getColor(), new Color(0,0,0,0)};
						// The gradient's radius equals the dot's diameter, so the oval clips it
						// about halfway through the fade.
						RadialGradientPaint p = new RadialGradientPaint(center, thickness, dist, colors);
						g2.setPaint(p);
						// Centres the oval on the point.
						g2.fillOval(tmp.x-thickness/2, tmp.y-thickness/2, thickness, thickness);
						//Ellipsial w/ feathered edge and no more than max size
					}
				}
			}
			//White label strip to the right of the image
			g2.setColor(Color.white);
			// The label strip starts just past the last image column.
			int labelPos = octVol.getOCTWidth();
			g2.fillRect(labelPos, 0, OCT_Viewer.OCT_LABEL_WIDTH, octVol.getOCTHeight());

			g.setFont(g.getFont().deriveFont(Font.PLAIN));
			if (contours != null && contours.size() > 0 && showOtherSegments) {
				for (int i =0; i < contours.size(); i++) {
					svpContour cont = contours.get(i);
					g.setColor(cont.getColor());
					//Only draw if visible AND if the contour has some points
					if (cont.isVisible() && cont.getCurve(frameInd).getPointCollection().size() > 3) {
						// Colours with a luminance above 75 get outlined text, and darker ones are
						// drawn as plain text.
						if (CFilters.getLumColor(cont.getColor().getRGB()) > 75) {
							if (SVGGenerator.isActive) {
								// Each name sits at the contour's y in the last image column, so
								// the curve's y array must cover the full image width.
								OCTStkUtils.drawStringWithOutlineVector(g, cont.getName(), labelPos+10, cont.getCurve(frameInd).getCurveY()[labelPos-1]);
							} else {
								OCTStkUtils.drawStringWithOutline(g, cont.getName(), labelPos+10, cont.getCurve(frameInd).getCurveY()[labelPos-1]);
							}
						} else {
							g.drawString(cont.getName(), labelPos+10, cont.getCurve(frameInd).getCurveY()[labelPos-1]);
						}
					}
				}
			}
		}
	}
}
