/*
 * Turns a set of control points, at most one per x, into a cubic spline sampled at every pixel
 * column 0..xMax-1, clamped so a band of the current thickness stays inside 0..yMax. The control
 * points live in a TreeMap keyed by x, which yields the ascending unique x values the Apache
 * Commons Math SplineInterpolator requires; each editing method changes that map and then calls
 * evalSVPCurve to refill splineCurve. numberOfPoints gates evaluation, which needs at least three
 * points. Several edits push a matching action to the UserActionStack singleton, swallowing
 * IgnoredActionException when recording is off.
 */
package valnovex;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.interpolation.UnivariateInterpolator;

public class svpCurve {

    private int xMax;
    private int yMax;
    /**
     * Lowest and highest control-point y seen so far; widened by additions and shifted by
     * setOffset, never narrowed.
     */
    private int yMinVal;
    private int yMaxVal;
    /**
     * Sampled y per pixel column 0..xMax-1; stays all zero until the first evaluation with three
     * or more points.
     */
    private int[] splineCurve;
    /**
     * Identity x values 0..xMax-1, matching splineCurve index for index.
     */
    private int[] xRange;
    private int thickness;
    /**
     * Counts control points and gates evalSVPCurve; adjusted by addPoint and removePoint but not
     * by the rescale methods.
     */
    private int numberOfPoints;
    UnivariateInterpolator spline = new SplineInterpolator();
    UnivariateFunction fx;
    /**
     * Keyed by x, so adding a point at an existing x replaces the one there.
     */
    TreeMap<Integer, Point> curvePoints = new TreeMap<>();

    /**
     * Copies each Point, so the caller's map and this curve stay independent. yMinVal and yMaxVal
     * start at 220 and 240 and widen only to fit the given points.
     */
    public svpCurve(int xmax, int ymax, TreeMap<Integer, Point> newCurve, int thickness) {
        xMax = xmax;
        yMax = ymax;
        splineCurve = new int[xMax];
        xRange = new int[xMax];
        numberOfPoints = 0;
        for (int i = 0; i < xMax; i++) {
            xRange[i] = i;
        }
        this.thickness = thickness;
        yMinVal = 220;
        yMaxVal = 240;
        Iterator<Point> iterator = newCurve.values().iterator();
        while (iterator.hasNext()) {
            Point tmp = iterator.next();
            if (tmp.y > yMaxVal) {
                yMaxVal = tmp.y;
            } else if (tmp.y < yMinVal) {
                yMinVal = tmp.y;
            }
            curvePoints.put(tmp.x, new Point(tmp.x, tmp.y));
            numberOfPoints++;
        }
        evalSVPCurve();
    }

    /**
     * Default curve: a peak of 240 at xMax/2 between two ends at 220. The last point sits at
     * x=xMax, one past the last sampled column, so the spline covers every column; xMax=500 gives
     * knots at 0, 250 and 500.
     */
    public svpCurve(int xmax, int ymax, int thick) {
        xMax = xmax;
        yMax = ymax;
        splineCurve = new int[xMax];
        xRange = new int[xMax];
        for (int i = 0; i < xMax; i++) {
            xRange[i] = i;
        }
        thickness = thick;
        curvePoints.put(0, new Point(0, 220));
        curvePoints.put(xMax / 2, new Point(xMax / 2, 240));
        curvePoints.put(xMax, new Point(xMax, 220));
        numberOfPoints = 3;
        yMinVal = 220;
        yMaxVal = 240;
        evalSVPCurve();
    }

    /**
     * Starts with no points and does not evaluate, so splineCurve stays zero until three points
     * exist and evalSVPCurve runs.
     */
    public svpCurve(int xmax, int ymax) {
        xMax = xmax;
        yMax = ymax;
        splineCurve = new int[xMax];
        xRange = new int[xMax];
        for (int i = 0; i < xMax; i++) {
            xRange[i] = i;
        }
        thickness = 20;
        numberOfPoints = 0;
        yMinVal = ymax / 2;
        yMaxVal = ymax / 2;
    }

    @Deprecated
    public void rescaleCurve(int newXMax, int newYMax) {
        TreeMap<Integer, Point> newCurve = new TreeMap<>();
        double xscale, yscale;
        // Growing from 500x480 to 1000x960 gives scales 2.0 and 2.0, moving point (250,240) to
        // (500,480).
        xscale = (newXMax) / (double) (xMax);
        yscale = (newYMax) / (double) (yMax);
        xMax = newXMax;
        yMax = newYMax;
        splineCurve = new int[xMax];
        xRange = new int[xMax];
        for (int i = 0; i < xMax; i++) {
            xRange[i] = i;
        }
        for (Integer i : curvePoints.keySet()) {
            Point p = curvePoints.get(i);
            // Points whose scaled x rounds to the same value collapse into one entry, the later
            // key winning, while numberOfPoints keeps its old count.
            newCurve.put((int) Math.round(p.x * xscale), new Point((int) Math.round(p.x * xscale), (int) Math.round(p.y * yscale)));
        }
        curvePoints = newCurve;
        evalSVPCurve();
    }
    
    public void rescaleCurve(Rectangle displayCrop, Dimension displaySize) {
        TreeMap<Integer, Point> newCurve = new TreeMap<>();
        // The divisor is width minus x, treating the crop's width field as a right edge; x=100,
        // width=300 and a display width of 400 give xscale 2, so a point at x=150 maps to 100.
        double xscale = (displaySize.width / (1.0 *  (displayCrop.width - displayCrop.x)));
        double yscale = (displaySize.height / (1.0 *(displayCrop.height - displayCrop.y)));
        
        xMax = displaySize.width;
        yMax = displaySize.height;
        splineCurve = new int[xMax];
        xRange = new int[xMax];
        for (int i = 0; i < xMax; i++) {
            xRange[i] = i;
        }
        for (Integer i : curvePoints.keySet()) {
            Point p = curvePoints.get(i);
            newCurve.put((int) Math.round((p.x - displayCrop.x) * xscale), new Point((int) Math.round((p.x - displayCrop.x) * xscale), (int) Math.round((p.y - displayCrop.y) * yscale)));
        }
        curvePoints = newCurve;
        evalSVPCurve();
    }

    /**
     * End points at x=0 or x=xMax keep their x and take only the new y, so the spline's span stays
     * the same. An interior point moves to a copied Point under key newCoord.x; if that x is
     * already taken, the point there is overwritten.
     */
    public void replacePoint(int oldCoordx, Point newCoord) {
        Point oldPoint = curvePoints.get(oldCoordx);
        if (oldCoordx == 0 || oldCoordx == xMax) {
            curvePoints.put(oldCoordx, new Point(oldCoordx, newCoord.y));
            try{
                UserActionStack actionStack = UserActionStack.getInstance();
                actionStack.push(actionStack.new ReplacePointAction(this, oldPoint, new Point(oldCoordx, newCoord.y)));
            }catch(UserActionStack.IgnoredActionException e){
                //ignore.
            }
        } else {
            curvePoints.remove(oldCoordx);
            curvePoints.put(newCoord.x, newCoord.getLocation());
            try{
                UserActionStack actionStack = UserActionStack.getInstance();
                actionStack.push(actionStack.new ReplacePointAction(this, oldPoint, newCoord));
            }catch(UserActionStack.IgnoredActionException e){
                //ignore.
            }
        }
        evalSVPCurve();
    }

    /**
     * Unlike replacePoint, an interior point keeps its key oldCoordx, and the stored value is the
     * caller's own Point, not a copy.
     */
    public void movePoint(int oldCoordx, Point newCoord) {
        Point oldPoint = curvePoints.get(oldCoordx);
        if (oldCoordx == 0 || oldCoordx == xMax) {
            curvePoints.put(oldCoordx, new Point(oldCoordx, newCoord.y));
            try{
                UserActionStack actionStack = UserActionStack.getInstance();
                actionStack.push(actionStack.new MovePointAction(this, oldPoint, new Point(oldCoordx, newCoord.y)));
            }catch(UserActionStack.IgnoredActionException e){
                //ignore.
            }
        } else {
            curvePoints.put(oldCoordx, newCoord);
            try{
                UserActionStack actionStack = UserActionStack.getInstance();
                actionStack.push(actionStack.new MovePointAction(this, oldPoint, newCoord));
            }catch(UserActionStack.IgnoredActionException e){
                //ignore.
            }
        }
        evalSVPCurve();
    }

    /**
     * The caller's Point is stored, not copied. A duplicate x replaces the existing point and
     * leaves numberOfPoints as it was.
     */
    public void addPoint(Point newCoord) {
        Point replaced = curvePoints.put(newCoord.x, newCoord);
        if (newCoord.y > yMaxVal) {
            yMaxVal = newCoord.y;
        } else if (newCoord.y < yMinVal) {
            yMinVal = newCoord.y;
        }
        evalSVPCurve();
        if (replaced == null) {
            numberOfPoints++;
        }
        try{
            UserActionStack actionStack = UserActionStack.getInstance();
            actionStack.push(actionStack.new AddPointAction(this, newCoord));
        }catch(UserActionStack.IgnoredActionException e){
            //ignore.
        }
    }

    /**
     * With eval false the spline is neither refreshed nor recorded for undo, so a caller adding a
     * batch of points calls evalSVPCurve once at the end; the count still updates either way.
     */
    public void addPoint(Point newCoord, boolean eval) {
        Point replaced = curvePoints.put(newCoord.x, newCoord);
        if (newCoord.y > yMaxVal) {
            yMaxVal = newCoord.y;
        } else if (newCoord.y < yMinVal) {
            yMinVal = newCoord.y;
        }
        if (eval) {
            evalSVPCurve();
            try{
                UserActionStack actionStack = UserActionStack.getInstance();
                actionStack.push(actionStack.new AddPointAction(this, newCoord));
            }catch(UserActionStack.IgnoredActionException e){
                //ignore.
            }
        }
        if (replaced == null) {
            numberOfPoints++;
        }

    }

    /**
     * Does nothing when fewer than three points would remain, when x lies outside 1..xMax-1 (so
     * both ends stay), or when no point sits at that x; with four points, removing one leaves
     * three and is allowed.
     */
    public void removePoint(int removeXCoord) {
        Point p;
        if (numberOfPoints - 1 < 3) {
            return;
        }
        if (removeXCoord < 1 || removeXCoord > xMax - 1) {
            return;
        }
        p = curvePoints.remove(removeXCoord);
        if (p == null) {//no point at that x
            return;
        }
        evalSVPCurve();
        numberOfPoints--;
        try{
            UserActionStack actionStack = UserActionStack.getInstance();
            actionStack.push(actionStack.new RemovePointAction(this, p));
        }catch(UserActionStack.IgnoredActionException e){
            //ignore.
        }
    }

    /**
     * Skips when at most two points exist, leaving splineCurve as it was.
     */
    public void evalSVPCurve() {
        if (numberOfPoints > 2) {
            int i = 0;
            Iterator<Point> it = curvePoints.values().iterator();
            // Arrays are sized by the map, and the TreeMap hands back values in ascending key
            // order, which supplies the increasing x the interpolator requires.
            double[] x = new double[curvePoints.size()];
            double[] y = new double[curvePoints.size()];
            while (it.hasNext()) {
                Point tmp = it.next();
                x[i] = tmp.getX();
                y[i] = tmp.getY();
                i++;
            }
            //calculate interpolated function
            fx = spline.interpolate(x, y);
            //iterate over function. evaluating at each pixel.
            for (int j = 0; j < xMax; j++) {
                // The spline is defined only between its first and last knot, so sampling
                // 0..xMax-1 relies on points at x=0 and at or beyond xMax-1.
                splineCurve[j] = (int) Math.round(fx.value(j));
                // Clamps the centre so half the band fits: with yMax=480 and thickness 20, a value
                // of 475 tests 485 > 480 and becomes 470, and a value of 5 tests -5 < 0 and
                // becomes 10.
                if (splineCurve[j] + (thickness + 1) / 2 > yMax) {
                    splineCurve[j] = yMax - thickness / 2;
                } else if (splineCurve[j] - (thickness + 1) / 2 < 0) {
                    splineCurve[j] = thickness / 2;
                }
            }
        }
    }

    /**
     * Does not re-evaluate; the new value affects clamping from the next evalSVPCurve on.
     */
    public void setThickness(int thickness) {
        this.thickness = thickness;
    }

    /**
     * Shifts every control point in place, so Point objects shared with callers move too, then
     * clamps each by half the thickness: with yMax=480 and thickness 20, y=465 plus 10 gives 475,
     * whose band reaches 485, so it is set to 470. The action records the requested offset, not
     * the clamped result.
     */
    public void setOffset(int offset) {
        yMaxVal += offset;
        yMinVal += offset;
        int halfthickness = thickness / 2;
        Iterator<Point> p = getPoints();
        while (p.hasNext()) {
            Point tmp = p.next();
            tmp.y += offset;
            if ((tmp.y + halfthickness) > yMax) {
                tmp.y = yMax - halfthickness;
            } else if ((tmp.y - halfthickness) < 0) {
                tmp.y = halfthickness;
            }
        }
        try{
            UserActionStack actionStack = UserActionStack.getInstance();
            actionStack.push(actionStack.new OffsetChangeAction(this, offset));
        }catch(UserActionStack.IgnoredActionException e){
            //ignore.
        }
        evalSVPCurve();
    }

    /**
     * Live view of the internal map: changing a returned Point changes this curve's points without
     * re-evaluating the spline.
     */
    public Iterator<Point> getPoints() {
        return curvePoints.values().iterator();
    }

    public Collection<Point> getPointCollection() {
        return curvePoints.values();
    }

    /**
     * The internal map itself; svpContour's copy constructor depends on the svpCurve constructor
     * copying points out of it.
     */
    public TreeMap<Integer, Point> getTreePoints() {
        return curvePoints;
    }

    /**
     * The internal array, not a copy, refilled in place by evalSVPCurve until a rescale allocates
     * a new one.
     */
    public int[] getCurveY() {
        return splineCurve;
    }

    public int[] getCurveX() {
        return xRange;
    }

    public int getThickness() {
        return thickness;
    }
}
