/*
 * Holds one svpCurve per slice of an image stack, indexed 0 to height-1, each sampled across width
 * pixel columns and limited in y by sliceHeight. Global methods apply the same edit to every slice
 * in turn, while per-slice methods reach one curve by index; both kinds dereference every slot, so
 * each must be filled first, either by the init constructor flag or by addCurve/setCurve. Edits
 * are recorded on the shared UserActionStack singleton, whose push can raise
 * IgnoredActionException, which every caller here swallows. Results are read back as sampled
 * heights, ordered control points, or a CSV file written by save.
 */
package valnovex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class svpContour {
    private int height;
    private int width;
    private boolean isVisible;
    /**
     * Fixed at construction; copies are never permanent, whatever their source was.
     */
    private final boolean permanent;
    private Color color;
    /**
     * One curve per slice; slots stay null when the init flag is false, and every loop below
     * touches all height slots.
     */
    private svpCurve[] contour;
    private String name;
    /**
     * Upper y bound handed to each curve created here, where it clamps the sampled spline.
     */
    private int sliceHeight;
    /**
     * With init true, each slice starts as the three-point default curve with thickness 20; with
     * init false the caller must fill every index before using global methods or readers.
     */
    public svpContour(int contourHeight, int contourWidth, int sliceHeight, boolean init, boolean permanent) {
        this.permanent = permanent;
        this.sliceHeight = sliceHeight;
        height = contourHeight;
        width = contourWidth;
        contour = new svpCurve[contourHeight];
        name = "Unnamed Contour";
        isVisible = true;
        color = OCT_Viewer.defaultContour;
        if ( init ) {
            for (int i = 0; i < contourHeight; i++) {
                contour[i] = new svpCurve(width, sliceHeight, 20);
            }
        }
    }
    /**
     * Builds fresh curves from the source's control points; the svpCurve constructor copies each
     * Point, so later edits to the copy leave the source untouched. The copy takes the given
     * sliceHeight rather than the source's.
     */
    public svpContour( svpContour other, int sliceHeight ){
        permanent = false;
        this.sliceHeight = sliceHeight;
        height = other.height;
        width = other.width;
        contour = new svpCurve[other.contour.length];
        name = "Copy of " + other.getName();
        isVisible = other.isVisible;
        color = other.color;
        for (int i = 0; i < contour.length; i++) {
            contour[i] = new svpCurve(width, sliceHeight, other.contour[i].getTreePoints(), other.contour[i].getThickness());
        }
        
    }
    

    public void setColor( Color color ){
        this.color = color;
    }
    public Color getColor(){
        return color;
    }
    public boolean isPermanent(){
        return permanent;
    }
    
    public void setName(String name){
        this.name = name;
    }
    public String getName(){
        return name;
    }
    public void setVisible(boolean b){
        isVisible = b;
    }
    public boolean isVisible(){
        return isVisible;
    }

    public int getSliceHeight(){
        return sliceHeight;
    }
    
    /**
     * An index outside 0..height-1 is dropped silently. The curve is evaluated on entry, but no
     * undo action is recorded.
     */
    public void addCurve(svpCurve curve, int ind) {
        if( ind < height && ind >= 0){
            contour[ind] = curve;
            contour[ind].evalSVPCurve();
        }
    }
    /**
     * Each slice receives its own Point copy because svpCurve.addPoint stores the Point it is
     * given; a shared instance would let a later edit in one slice shift the point in all of them.
     * Each slice also pushes its own AddPointAction.
     */
    public void addGlobalPoint(Point p) {
        for (int i = 0; i < height; i++) {
            contour[i].addPoint(new Point( p.getLocation() ) );
        }
    }
    /**
     * Slices where svpCurve.removePoint refuses (only three points left, an end x, or no point at
     * removex) keep their point, so slices can end up with different point sets.
     */
    public void removeGlobalPoint(int removex) {
        for (int i = 0; i < height; i++) {
            contour[i].removePoint(removex);
        }
    }
    /**
     * svpCurve.replacePoint keeps x fixed for points at 0 or at the curve's xMax and changes only
     * their y.
     */
    public void moveGlobalPoint(int oldCoordx, Point newCoord) {
        for (int i = 0; i < height; i++) {
            contour[i].replacePoint(oldCoordx, newCoord);
        }
    }

    public void setGlobalOffset(int offset) {
        //ignore all user actions that modify each slice individually because its recorded by the global offset.
        UserActionStack.getInstance().ignore();
        for (int i = 0; i < height; i++) {
            contour[i].setOffset(offset);
        }
        // Recording is switched back on before the single combined GlobalOffsetChangeAction is
        // pushed.
        UserActionStack.getInstance().record();
        try{
            UserActionStack actionStack = UserActionStack.getInstance();
            actionStack.push(actionStack.new GlobalOffsetChangeAction(this, offset));
        }catch(UserActionStack.IgnoredActionException e){
            //ignore
        }
    }

    /**
     * Only stores the new thickness; each curve's sampled heights keep the old clamp until its
     * next evalSVPCurve.
     */
    public void setGlobalThickness(int thickness) {
        for (int i = 0; i < height; i++) {
            contour[i].setThickness(thickness);
        }
    }
    /**
     * Swaps in the new curve and records the old one in a SetCurveAction; unlike addCurve, the new
     * curve is not evaluated here.
     */
    public void setCurve(svpCurve newCurve, int sliceInd) {
        svpCurve oldCurve = contour[sliceInd];
        
        contour[sliceInd] = newCurve;
        
        try{
            UserActionStack actionStack = UserActionStack.getInstance();
            actionStack.push(actionStack.new SetCurveAction(this, oldCurve, sliceInd));
        }catch(UserActionStack.IgnoredActionException e){
            //ignored.
        }
    }
    /**
     * Passing false for isUserAction swaps the curve without recording anything on the action
     * stack.
     */
    public void setCurve(svpCurve newCurve, int sliceInd, boolean isUserAction) {
        svpCurve oldCurve = contour[sliceInd];
        
        contour[sliceInd] = newCurve;
        
        if(isUserAction){
            try{
                UserActionStack actionStack = UserActionStack.getInstance();
                actionStack.push(actionStack.new SetCurveAction(this, oldCurve, sliceInd));
            }catch(UserActionStack.IgnoredActionException e){
                //ignored.
            }
        }
    }

    public svpCurve getCurve(int sliceInd) {
        return contour[sliceInd];
    }
    /**
     * Each row is replaced by the curve's own splineCurve array, not a copy, so writing into the
     * result changes the curves.
     */
    public int[][] getContourHeights() {
        int[][] cVals = new int[height][width];
        for (int i = 0; i < height; i++) {
            cVals[i] = contour[i].getCurveY();
        }
        return cVals;
    }
    /**
     * Each entry is a live view of one slice's control points in increasing x order.
     */
    public ArrayList<Collection<Point>> getContourPoints() {
        ArrayList<Collection<Point>> cPoints = new ArrayList<>();
        for (int i = 0; i < height; i++) {
            cPoints.add(contour[i].getPointCollection());
        }
        return cPoints;
    }
    public boolean isModified(){
        //an unmodified curve consists of its three default points. All other points are interpolated.
        ArrayList<Collection<Point>> col = getContourPoints();
        // The first slice whose point count differs from three makes the result true; a contour
        // with height 0 reports unmodified.
        for( Collection<Point> p : col ){
            if ( p.size() != 3){
                System.out.println(name + " is modified.");
                return true;
            }
        }
        System.out.println(name + " is not modified.");
        return false;
    }

    public void setThickness(int sliceInd, int thickness) {
        contour[sliceInd].setThickness(thickness);
    }

    /**
     * When file is null a save dialog opens, and cancelling returns currentPath without writing.
     * Otherwise the folder of the target file is returned, even after a logged IOException.
     */
    public File save(File file, File currentPath, int thickness) {
        if (file == null) {
            JFileChooser fc = new JFileChooser(currentPath);
            fc.setName(getName());
            fc.setFileFilter(new FileNameExtensionFilter("Comma Separated Value (*.csv)", "csv"));
            int returnVal = fc.showSaveDialog(null);
            file = fc.getSelectedFile();
            if (returnVal != JFileChooser.APPROVE_OPTION) {
                return currentPath;
            }
        }

        // The check is case sensitive, so "scan.CSV" becomes "scan.CSV.csv".
        if (!file.getAbsolutePath().endsWith(".csv")){
            file = new File(file.getAbsolutePath().concat(".csv"));
        }
        //each slice is written as a header line followed by its points in order of increasing x:
        //Slice: #,thickness
        //x,y
        //.
        //.
        //.
        ArrayList<Collection<Point>> cPoints = getContourPoints();
        try (FileWriter fwrite = new FileWriter(file)) {
            for (int i = 0; i < height; i++) {
                Iterator<Point> slicePoints = cPoints.get(i).iterator();
                fwrite.append("Slice: " + Integer.toString(i));
                fwrite.append(',');
                // Every header gets the thickness argument rather than the slice's own curve
                // thickness; slice 3 with thickness 20 gives "Slice: 3,20".
                fwrite.append(Integer.toString(thickness));
                fwrite.append('\n');
                while(slicePoints.hasNext()){
                    Point tmp = slicePoints.next();
                    fwrite.append(Integer.toString(tmp.x));
                    fwrite.append(',');
                    fwrite.append(Integer.toString(tmp.y));
                    fwrite.append('\n');
                }
            }
            fwrite.flush();

        } catch (IOException ex) {
            // Write failures are logged, not rethrown, so the return value looks the same as after
            // a successful save.
            Logger.getLogger(OCT_Viewer.class.getName()).log(Level.SEVERE, null, ex);
        }
        return file.getParentFile();
    }

    @Deprecated
    public void rescaleContour(Dimension newdim) {
        for (int i = 0; i < height; i++) {
            contour[i].rescaleCurve(newdim.width, newdim.height);
        }
    }

    /**
     * Rescales slices from start inclusive to end exclusive.
     */
    @Deprecated
    public void rescaleContour(Dimension newdim, int start, int end) {
        for (int i = start; i < end; i++) {
            contour[i].rescaleCurve(newdim.width, newdim.height);
        }
    }
}
