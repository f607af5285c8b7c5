package wellaLia;

import com.jhlabs.image.GaussianFilter;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import valnovex.svpCurve;

public class CSegImage {
    public static final int LAYER_TOP = -1, LAYER_BOTTOM = 1;
    public static final int SEG_VIT = 0, SEG_NFL = 1, SEG_ISOS = 2, SEG_CHO = 3, SEG_CUSTOM = 4;
    private boolean showGraph = false; //show graph visualizations while segmenting
    private int basewidth; //width of frame
    private int baseheight; //height of frame
    private int regressionDegree; //degree of regression curve
    private BufferedImage baseImage = null; //unmodified base image
    private BufferedImage flatImage = null; //base image background flattened
    private int referenceLayer; //layer to start the search when locating rpe points
    private PolynomialRegression rpeCurve = null; //rpe curve used to flatten the background
    
    public CSegImage(BufferedImage frame) {
        referenceLayer = LAYER_BOTTOM; //bottom-up by default
        regressionDegree = 4;
        this.basewidth = frame.getWidth(); //initialize the width of the frame 
        this.baseheight = frame.getHeight(); //initialize the height of the frame
        this.baseImage = CFilters.copyImage(frame); //copy the base frame
    }
    
    /**
     * Sets the degree of the regression curve.
     * @param degree degree of the regression curve
     */
    public void setRegressionDegree(int degree) {
        regressionDegree = degree;
    }
    
    /**
     * Sets the reference layer to either bottom-up or top-down.
     * @param layer LAYER_TOP = top layer, LAYER_BOTTOM = bottom layer
     */
    public void setReferenceLayer(int layer) {
        referenceLayer = layer;
    }
    
    /**
     * Returns the regression model used to flatten the image.
     * @return regression model used to flatten the image
     */
    public PolynomialRegression getRegression() {
        return rpeCurve;
    }
    
    /**
     * Returns the image with the background flattened. Uses a search method to locate 
     * the RPE points. If the change between neighbouring points exceeds the tolerance,
     * the point is searched again locally; if that fails, a flat line is used instead.
     * @param returnFiltered specify whether the returned image is filtered
     * @return base image with background flattened and filtered
     */
    public BufferedImage getFlatImage(boolean returnFiltered) {
        if (flatImage != null) {
            return CFilters.copyImage(flatImage); //simple retrieval if image has already been calculated
        }
        
        BufferedImage gFilter = new BufferedImage(basewidth, baseheight, baseImage.getType()); //highly filtered layer used for locating RPE points
        BufferedImage lowFilter = new BufferedImage(basewidth, baseheight, baseImage.getType()); //lowFiltered layer used for background flattening
        GaussianFilter Gaussian = new GaussianFilter(); //Gaussian filter for highly filtered layer
        Gaussian.setRadius(15); //set filter radius to 15
        Gaussian.filter(baseImage, gFilter); //filter base image
        if (returnFiltered) {
            Gaussian.setRadius(4); //set filter radius to 4
        } else {
            Gaussian.setRadius(1); //set filter radius to 1
        }
        Gaussian.filter(baseImage, lowFilter); //filter base image
        
        boolean pointsFound = true;
        int[] rpepoints = new int[basewidth]; //rpe points
        // The search window begins 50 rows before the previous column's peak, on the side opposite
        // the search direction; for the first column that is row 0 top-down, or row -50 bottom-up,
        // whose out-of-range rows are skipped.
        int previous = referenceLayer * 50; //starting point to search for rpe
        for (int col = 0; col < basewidth; col++) { //iterate each column to locate rpe
            int maxPoint = 0; //variable to store rpe points
            double maxLum = 0; //variable to store rpe points
            // Bottom-up the loop runs to baseheight - 2 and top-down it stops above row 0, so
            // neither end row is examined; the range check below skips starting rows outside the
            // image.
            for (int row = previous - referenceLayer * 50; (row < baseheight - 1 && referenceLayer == CSegImage.LAYER_BOTTOM) 
                    || (row > 0 && referenceLayer == CSegImage.LAYER_TOP); row += Integer.signum(referenceLayer)) { 
                //^ iterate from top down or bottom up
                if (row >= 0 && row <= baseheight - 1) {
                    double lum = CFilters.getLum(gFilter.getRGB(col, row));
                    if (lum > maxLum) { //record maximum luminescence pixels
                        maxLum = lum;
                        maxPoint = row;
                    }
                }
            }
            // Each column searches from the last peak, so one bright artifact can drag every later
            // column with it; the backward pass below re-checks for that.
            previous = maxPoint; //set starting point to recent calculated point
            rpepoints[col] = maxPoint; //record point
        }
        
        // Second pass runs right to left from the last column, taking the last column's point as
        // trusted.
        previous = rpepoints[basewidth - 1]; //last rpe point
        for (int col = basewidth - 2; col >= 0; col--) { //iterate each column to ensure validity of points
            // The threshold is 5 rows in either search direction.
            if (Math.abs(rpepoints[col] - previous) > 5) { //check if change between points is large
                try {
                    int maxPoint = 0; //use similar search method to find new rpe point
                    double maxLum = 0; //use similar search method to find new rpe point
                    // Bottom-up this scans rows previous - 10 up to previous + 19; the loop ends
                    // only on equality, and a row past the bottom of the image throws, ending the
                    // pass with pointsFound false.
                    for (int row = previous - referenceLayer * 10; row != previous + referenceLayer * 20; row += Integer.signum(referenceLayer)) {
                        // Only negative rows are skipped here; rows beyond the height fall through
                        // to getRGB and its exception.
                        if (row >= 0) {
                            double lum = CFilters.getLum(gFilter.getRGB(col, row)); //use similar search method to find new rpe point
                            if (lum > maxLum) { //record maximum luminescence pixels
                                maxLum = lum;
                                maxPoint = row;
                            }
                        }
                    }
                    previous = maxPoint; //store location of new rpe point
                    rpepoints[col] = maxPoint; //store location of new rpe point
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Columns already re-searched keep their new values, but the curve falls back
                    // to the flat line below.
                    pointsFound = false; //search left the image, points could not be located
                    break;
                }
            } else { 
                previous = rpepoints[col]; //change in point is tolerated, add to list
            }
        }
        
        if (pointsFound) {
            //if tolerance is not breached, compute rpe curve from rpe points
            double[] x = new double[rpepoints.length];
            double[] y = new double[rpepoints.length];
            for (int i = 0; i < x.length; i++) {
                x[i] = i;
                y[i] = rpepoints[i];
            }
            rpeCurve = new PolynomialRegression(x, y, regressionDegree);
        } else {
            //tolerance is breached, default to a flat line
            int b = (baseheight * 2) / 3;
            rpeCurve = new PolynomialRegression(new double[] {0, 1, 2, 3, 4, 5, 6}, 
                    new double[] {b, b, b, b, b, b, b}, 1);
        }
        
        for (int col = 0; col < basewidth; col++) {
            //flatten the image according to calculated rpe curve
            shiftColumn(lowFilter, col, (baseheight * 2) / 3 - (int)Math.round(rpeCurve.predict(col)));
        }
        // flatImage caches the result and later calls return a copy of it, ignoring returnFiltered.
        flatImage = CFilters.handleBlackSpace(lowFilter); //handle flattened spaces
        return CFilters.copyImage(flatImage); //return copied image
    }
    
    /**
     * Returns the image with the background flattened with the specified
     * reference segmentation.
     * @param segment SVP curve of the reference segmentation for flattening
     * @return image flattened using reference segmentation
     */
    public BufferedImage getFlatImage(svpCurve segment) {
        //highly filtered layer used for local segmentation refinement
        BufferedImage gFilter = new BufferedImage(basewidth, baseheight, baseImage.getType());
        //lowFiltered layer used for background flattening
        BufferedImage lowFilter = new BufferedImage(basewidth, baseheight, baseImage.getType()); 
        GaussianFilter Gaussian = new GaussianFilter(); //Gaussian filter for highly filtered layer
        Gaussian.setRadius(15); //set filter radius to 15
        Gaussian.filter(baseImage, gFilter); //filter base image
        Gaussian.setRadius(1); //set filter radius to 1
        Gaussian.filter(baseImage, lowFilter); //filter base imae
        
        // curveY is indexed by column, so it needs at least basewidth entries.
        int[] curveY = segment.getCurveY(); //reference segmentation
        for (int col = 0; col < basewidth; col++) {
            //flatten the image according to the reference segmentation
            shiftColumn(lowFilter, col, (baseheight * 1) / 2 - curveY[col]);
        }
        lowFilter = CFilters.handleBlackSpace(lowFilter); //handle flattened spaces
        return CFilters.copyImage(lowFilter); //return copied image
    }
    
    /**
     * Shifts one column in place by distance rows: negative moves content up, positive moves it
     * down, and the vacated rows repeat the nearest remaining pixel. A distance whose size is the
     * height or more leaves rows that read outside the image.
     */
    private BufferedImage shiftColumn(BufferedImage toModify, int col, int distance) {
        if (distance < 0) { //image is shifted up
            // Upward shift copies top to bottom so each source row is read before it is
            // overwritten.
            for (int row = 0; row < toModify.getHeight() + distance; row++) { //iterate over each row, shift each pixel
                toModify.setRGB(col, row, toModify.getRGB(col, row - distance)); 
            }
            
            // Fills the bottom -distance rows by repeating the row above, working downward.
            for (int row = toModify.getHeight() + distance; row < toModify.getHeight(); row++) { 
                //empty space, use last pixel value as substitute
                toModify.setRGB(col, row, toModify.getRGB(col, row-1));
            }
            return toModify;
        }
        
        // Downward shift copies bottom to top for the same reason. The loop stops at row distance
        // + 1, so row distance is not shifted and is covered by the fill below.
        for (int row = toModify.getHeight() - 1; row > distance; row--) { //iterate over each row, shift each pixel
            toModify.setRGB(col, row, toModify.getRGB(col, row - distance));
        }
        // Fills rows distance down to 0 from the row below; with distance 0 this also replaces row
        // 0 with row 1.
        for (int row = distance; row >= 0; row--) { //empty space, use last pixel value as substitute
            toModify.setRGB(col, row, toModify.getRGB(col, row+1));
        }
        return toModify;
    }
    
    /**
     * Calculates and returns a group of segments located in the image without
     * a previous segment group.
     * @return group of segments located
     */
    public SegmentGroup getSegments() {
        return getSegments(null, null, 0);
    }
    
    /**
     * Calculates and returns a group of segments located in the image.
     * @param graphBuffer a preallocated space for graph computations
     * @param previous previous segment group
     * @param expectedDeviation expected deviation from previous segmentations
     * @return group of segments located
     */
    public SegmentGroup getSegments(CWeightedGraph graphBuffer, SegmentGroup previous, int expectedDeviation) {
        // Builds the cached rpe flattening if needed, so rpeCurve is set before any transform
        // below.
        if (flatImage == null) { //compute flattened image if not yet available
            getFlatImage(false);
        }
        
        //create new image for internal use
        BufferedImage filterImage = CFilters.normalize(CFilters.linearizeLuminosity(this.flatImage, 2.1));
        GaussianFilter g = new GaussianFilter(); //Gaussian filter for highly filtered layer
        g.setRadius(3); //set filter radius to 3
        filterImage = g.filter(filterImage, filterImage);
        CWeightedGraph graph; //graph used for segmentation
        if (graphBuffer == null) {
            graph = new CWeightedGraph(filterImage, CWeightedGraph.GRADIENT_DARK_TO_LIGHT, 0); //dark to light gradient, no vertical penalty
        } else {
            graph = graphBuffer;
            graph.reinit(filterImage, CWeightedGraph.GRADIENT_DARK_TO_LIGHT, 0); //dark to light gradient, no vertical penalty
        }
        if (previous != null) {
            addReferencePoints(previous, CSegImage.SEG_VIT, graph, expectedDeviation);
        }
        List<CVertex> firstSegment = graph.getSegment(); //surface segment
        if (showGraph && previous != null) {
            CFilters.displayImage(drawSegment(firstSegment, graph.visualizeGraph(), Color.white), "Graph Visualization: Surface");
        }
        List<CVertex> vitreousNFL; 
        List<CVertex> isOS; //IS/OS layer
        if (previous == null) { //no previous segment present, use vertical exclusion to locate next segment
            // Without a previous result, the first path is excluded 15 px either way and the
            // second search finds the other bright layer; the one higher up (smaller average y) is
            // taken as the vitreous surface.
            graph.addExclusionArea(firstSegment, 15);
            List<CVertex> secondSegment = graph.getSegment();
            if (getSegmentAverageY(firstSegment) > getSegmentAverageY(secondSegment)) {
                vitreousNFL = secondSegment;
                isOS = firstSegment; //ISOS is below VIT
            } else {
                vitreousNFL = firstSegment;
                isOS = secondSegment; //ISOS is below VIT
            }
        } else {
            vitreousNFL = firstSegment; //previous segment exists, use vertical penalty to locate next segment
            graph.reinit(filterImage, CWeightedGraph.GRADIENT_DARK_TO_LIGHT, 0.1); //dark to light gradient, vertical penalty of 0.1
            addReferencePoints(previous, CSegImage.SEG_ISOS, graph, expectedDeviation);
            // Blocks the ISOS path from reaching within 20 px below the surface segment, so it
            // cannot lock onto the surface again.
            graph.addExclusions(vitreousNFL, 20, false); //vertical cut 20px below surface segment
            if (showGraph && previous != null) {
                CFilters.displayImage(graph.visualizeGraph(), "Graph visualization: ISOS");
            }
            isOS = graph.getSegment();
        }
        
        //compute choroid starting with ISOS segment
        BufferedImage customImage = CFilters.normalize(CFilters.linearizeLuminosity(this.flatImage, 2.2));
        customImage = g.filter(customImage, customImage);
        customImage = CFilters.rectangularAverageFilter(customImage, 9, 1);
        graph.reinit(customImage, CWeightedGraph.GRADIENT_LIGHT_TO_DARK, 0.1); //light to dark gradient, vertical penalty of 0.1
        if (previous != null) {
            addReferencePoints(previous, CSegImage.SEG_CHO, graph, expectedDeviation);
        }
        // Keeps the choroid at least 5 px below ISOS.
        graph.addExclusions(isOS, 5, false); //vertical cut 5px below ISOS segment
        List<CVertex> choroid = graph.getSegment(); //compute Choroid
        if (showGraph && previous != null) {
            CFilters.displayImage(drawSegment(choroid, graph.visualizeGraph(), Color.white), 
                    "Graph Visualization: Choroid");
        }
        
        //add segments into a group
        SegmentGroup group = new SegmentGroup(basewidth, baseheight);
        try {
            group.addSegment(transform(vitreousNFL, rpeCurve), SEG_VIT);
            group.addSegment(transform(isOS, rpeCurve), SEG_ISOS);
            group.addSegment(transform(choroid, rpeCurve), SEG_CHO);
        } catch (Exception e) {
            // A fresh segmentation that still fails is rethrown, since no retry is possible.
            if (previous == null) { 
                //previous is null, we have already tried the segmentation without a deviation check
                throw e;
            } else {
                if (showGraph) {
                    // Retries with previous null, which drops the reference points taken from the
                    // previous group.
                    group = getSegments(); //just return a segmentation if a segment is not found
                    return group; 
                }
                System.out.println("Segment not found, recalculating without deviation check.");
                group = getSegments(); //recalculate the segmentation if we hit an exception
            }
        }
        
        svpCurve surfaceCurve = group.getSegmentCurve(SEG_VIT);
        // The NFL is searched in an image re-flattened on the new surface curve, so the surface
        // sits on row height/2.
        BufferedImage flatSurface = getFlatImage(surfaceCurve); //flatten image using surface
        flatSurface = CFilters.adjustContrastRange(flatSurface, 40, 255);
        flatSurface = CFilters.rectangularAverageFilter(flatSurface, 9, 1);
        flatSurface = CFilters.normalize(flatSurface);
        graph.reinit(flatSurface, CWeightedGraph.GRADIENT_LIGHT_TO_DARK, 0.04); //light to dark gradient, vertical penalty of 0.04
        // Limits the search to a band from just above the surface, at height/2 - 2, to 40 rows
        // below it, starting at height/2 + 5; e.g. height 480 gives a band of rows 238 to 280,
        // starting at 245.
        graph.cutY(baseheight * 1 / 2 - 2); 
        graph.setStartY(baseheight * 1 / 2 + 5); //start the NFL search just below the surface segment
        graph.cutY(baseheight * 1 / 2 + 40);
        List<CVertex> nfl = graph.getSegment(); 
        
        //transform to original coordinate system and add NFL segment into the segment group
        group.addSegment(transform(nfl, surfaceCurve), SEG_NFL);
        return group;
    }
    
    /**
     * Locates and returns a custom segment based on the override parameters. Similar to generating 
     * segmentation using graph.getSegment().
     * @param graphBuffer a preallocated graph for computation
     * @param filterImage base image for segmentation
     * @param above segment used for top reference segment
     * @param pointsAbove number of points allowed above reference
     * @param below segment used for bottom reference segment
     * @param pointsBelow number of points allowed below reference
     * @param reference segment used as segmentation reference
     * @param deviation tolerable deviation from reference segment
     * @param gradientDirection gradient direction, one of the CWeightedGraph GRADIENT_ values
     * @param verticalPenalty vertical penalty factor
     * @param isPreview show a preview
     * @return segment located in frame
     */
    public List<Point> getCustomSegment(CWeightedGraph graphBuffer, BufferedImage filterImage,
            svpCurve above, int pointsAbove, svpCurve below, int pointsBelow, svpCurve reference, 
            int deviation, int gradientDirection, double verticalPenalty, boolean isPreview) {
        CWeightedGraph graph;
        if (graphBuffer == null) { //generate a new graph, else reinit the given graph
            graph = new CWeightedGraph(filterImage, gradientDirection, verticalPenalty);
        } else {
            graph = graphBuffer;
            graph.reinit(filterImage, gradientDirection, verticalPenalty);
        }
        // A null curve adds nothing, so above or below may be omitted.
        addReferencePoints(above, graph, pointsAbove, true); //add reference for above
        addReferencePoints(below, graph, pointsBelow, false); //add reference for below
        if (reference != null) {
            for (Point p : reference.getPointCollection()) {
                //convert reference segmentation to segmentation coordinate system and add reference point
                graph.addReferencePoint(transformReverse(p), deviation);
            }
        }
        List<CVertex> segment = graph.getSegment(); //compute segment
        if (isPreview) {
            //show a preview of the determined segment
            CFilters.displayImage(drawSegment(segment, graph.visualizeGraph(), Color.blue), "Segment Image Preview");
        }
        // The result is mapped back with rpeCurve, so filterImage must be in the rpe-flattened
        // coordinate system.
        return transform(segment, rpeCurve); //transform and return segmentation
    }
    
    /**
     * Locates and returns a custom segment based on the override parameters. Similar to generating 
     * segmentation using graph.getSegment().
     * @param graphBuffer a preallocated graph for computation
     * @param filterImage base image for segmentation
     * @param above segment used for top reference segment
     * @param pointsAbove number of points allowed above reference
     * @param below segment used for bottom reference segment
     * @param pointsBelow number of points allowed below reference
     * @param reference segment used as segmentation reference
     * @param startX X-point of segmenation
     * @param endX X-point of segmentation
     * @param deviation tolerable deviation from reference segment
     * @param gradientDirection gradient direction, one of the CWeightedGraph GRADIENT_ values
     * @param verticalPenalty vertical penalty factor
     * @param isPreview show a preview
     * @return segment located in frame
     */
    public List<Point> getCustomSegment(CWeightedGraph graphBuffer, BufferedImage filterImage, svpCurve above, int pointsAbove, 
            svpCurve below, int pointsBelow, svpCurve reference, int startX, int endX, 
            int deviation, int gradientDirection, double verticalPenalty, boolean isPreview) {
        CWeightedGraph graph;
        if (graphBuffer == null) { //create a new graph, else reinit the given graph
            graph = new CWeightedGraph(filterImage, gradientDirection, verticalPenalty);
        } else {
            graph = graphBuffer;
            graph.reinit(filterImage, gradientDirection, verticalPenalty);
        }
        addReferencePoints(above, graph, pointsAbove, true); //add reference point for segmentation above
        addReferencePoints(below, graph, pointsBelow, false); //add reference point for segmentation below
        List<CVertex> segment;
        Point start = null, end = null;
        if (reference != null) {
            // startX and endX index getCurveY directly; a value left null here is passed to
            // getSegment as null.
            if (startX >= 0)
                start = transformReverse(new Point(startX, reference.getCurveY()[startX])); //start point of interest
            // An endX at or past the width leaves end null, so the path runs to the right edge.
            if (endX < filterImage.getWidth())
                end = transformReverse(new Point(endX, reference.getCurveY()[endX])); //end point of interest
            System.out.println("START: " + start);
            System.out.println("END: " + end);
            segment = graph.getSegment(start, end); //retrieve segment using start and endpoint
        } else {
            segment = graph.getSegment(); //if no reference segment, retrieve a normal segment
        }
        if (isPreview) {
            //show a preview of the determined segmentation
            CFilters.displayImage(drawSegment(segment, graph.visualizeGraph(), Color.orange), "Segment Image Preview");
        }
        return transform(segment, rpeCurve); //transform segment back to baseImage coordinate system
    }
    
    private void removeReferencePoints(SegmentGroup previous, int segmentType, CWeightedGraph graph) {
        for (Point p : previous.getSegmentCurve(segmentType).getPointCollection()) {
            graph.removeReferencePoint(transformReverse(p));
        }
    }
    
    private void addReferencePoints(SegmentGroup previous, int segmentType, CWeightedGraph graph, int expectedDeviation) {
        for (Point p : previous.getSegmentCurve(segmentType).getPointCollection()) {
            graph.addReferencePoint(transformReverse(p), expectedDeviation);
        }
        // Adds the curve's reference points again at expectedDeviation + 2, sampled at every
        // column.
        addReferencePoints(previous.getSegmentCurve(segmentType), graph, expectedDeviation + 2);
    }
    
    private void addReferencePoints(SegmentGroup previous, int segmentType, CWeightedGraph graph, int expectedDeviation, boolean above) {
        for (Point p : previous.getSegmentCurve(segmentType).getPointCollection()) {
            graph.addReferencePoint(transformReverse(p), expectedDeviation, above);
        }
        addReferencePoints(previous.getSegmentCurve(segmentType), graph, expectedDeviation + 2, above);
    }
    
    private void addReferencePoints(svpCurve curve, CWeightedGraph graph, 
            int expectedDeviation, boolean above) {
        if (curve == null) { //ignore if curve is null
            return;
        }
        int[] y = curve.getCurveY();
        for (int x = 0; x < basewidth; x++) {
            // Graph column x + 1 holds image column x, so the point takes the curve's y at x.
            graph.addReferencePoint(transformReverse(new Point(x + 1, y[x])), expectedDeviation, above);
        }
    }
    
    private void addReferencePoints(svpCurve curve, CWeightedGraph graph, int expectedDeviation) {
        if (curve == null) { //ignore if curve is null
            return;
        }
        int[] y = curve.getCurveY();
        for (int x = 0; x < basewidth; x++) {
            graph.addReferencePoint(transformReverse(new Point(x + 1, y[x])), expectedDeviation);
        }
    }
    
    /**
     * Transform a point from baseImage coordinate system to flatImage coordinate
     * system.
     * @param p point to transform
     * @return transformed point in flatImage coordinate system
     */
    public Point transformReverse(Point p) {
        // Adds the same offset that flattening applied, e.g. y 350 with prediction 350 on a
        // 480-row frame maps to 320. Needs rpeCurve, so getFlatImage(boolean) must have run first.
        return new Point(p.x, (p.y + (baseheight * 2 / 3 - (int) Math.round(rpeCurve.predict(p.x)))));
    }
    private List<CVertex> transformReverse(List<Point> list) {
        List<CVertex> toReturn = new ArrayList<>();
        for (Point p : list) {
            p = transformReverse(p);
            toReturn.add(new CVertex(p.x, p.y, 0));
        }
        return toReturn;
    }
    
    /**
     * Transforms a list of points from flatImage coordinate system to baseImage coordinate
     * system.
     * @param points points to transform
     * @param curve regression curve used in coordinate transform
     * @return transformed points in baseImage coordinate system
     */
    public List<Point> transform(List<CVertex> points, PolynomialRegression curve) {
        List<Point> newPoints = new ArrayList<>();
        for (CVertex v : points) {
            Point copy = v.getPoint();
            // Column 0 and columns at or beyond basewidth are dropped, so the result can be
            // shorter than the input.
            if (v.x > 0 && v.x < basewidth) { //ignore points edge of base frame
                // The curve argument is not used; the offset always comes from rpeCurve.
                copy.y = v.y - (baseheight * 2 / 3 - (int) Math.round(rpeCurve.predict(v.x)));
                //transform y point based on rpe regression
                if (copy.y < 0) {
                    // Clamps into rows 0 to baseheight - 1 so the points can be used to index the
                    // image.
                    copy.y = 0; //force point to be valid
                } else if (copy.y >= baseheight) {
                    copy.y = baseheight - 1; //force point to be valid
                }
                newPoints.add(copy);
            }
        }
        return newPoints;
    }
    
    /**
     * Transforms a list of points from flatImage coordinate system to baseImage coordinate
     * system.
     * @param points points to transform
     * @param curve segmentation used in coordinate transform
     * @return transformed points in baseImage coordinate system
     */
    public List<Point> transform(List<CVertex> points, svpCurve curve) {
        List<Point> newPoints = new ArrayList<>();
        int[] curveY = curve.getCurveY(); //reference segmentation
        for (CVertex v : points) {
            Point copy = v.getPoint();
            if (v.x > 0 && v.x < basewidth) { //ignore points edge of base frame
                // Undoes the height/2 centring used by getFlatImage(svpCurve); e.g. height 480,
                // flat y 245, curveY 300 gives 245 - (240 - 300) = 305.
                copy.y = v.y - (baseheight * 1 / 2 - curveY[v.x]);
                //transform y point based on reference segmentation
                if (copy.y < 0) {
                    copy.y = 0; //force point to be valid
                } else if (copy.y >= baseheight) {
                    copy.y = baseheight - 1; //force point to be valid
                }
                newPoints.add(copy);
            }
        }
        return newPoints;
    }
    
    /**
     * Transforms a list of points from baseImage to flatImage coordinate system.
     * @param points points to transform
     * @param curve regression curve used in coordinate transform
     * @return transformed points in flatImage coordinate system
     */
    public int[] transformReverse(int[] points, PolynomialRegression curve) {
        int[] newPoints = new int[points.length];
        for (int i = 0; i < points.length; i++) {
            // Index i is taken as the column; the curve argument is not used.
            newPoints[i] = points[i] + (baseheight * 2 / 3 - (int)Math.round(rpeCurve.predict(i)));
        }
        return newPoints;
    }
    
    /**
     * Returns the average y-point value of a list of points.
     * @param points points used in the calculation
     * @return average y-point value of a list of points
     */
    public double getSegmentAverageY(List<CVertex> points) {
        int sum = 0, count = 0;
        for (CVertex v : points) {
            // Skips the five columns at each edge, where paths are least reliable. With none left
            // count is 0 and the result is NaN.
            if (v.x > 5 && v.x < basewidth - 5) { //ignore points near edge of base frame
                sum += v.y;
                count++;
            }
        }
        return sum * 1.0 / count;
    }
    
    /**
     * Draws the given segment onto the specified image.
     * @param points segment drawn
     * @param image image used to draw segment
     * @param color color of segment
     * @return image with segment drawn
     */
    public BufferedImage drawSegment(List<CVertex> points, BufferedImage image, Color color) {
        BufferedImage toReturn = CFilters.copyImageColor(image);
        for (CVertex v : points) {
            // Pixels at column 0 and within two rows of the top or bottom are not drawn.
            if (v.x > 0 && v.x < basewidth && v.y > 2 && v.y < baseheight - 2) {
                toReturn.setRGB(v.x, v.y, color.getRGB());
            }
        }
        return toReturn;
    }
    
    /**
     * Draws a curve onto a given image.
     * @param curve curve to draw
     * @param image image used to draw curve
     * @return image with curve drawn
     */
    public BufferedImage drawCurve(PolynomialRegression curve, BufferedImage image) {
        BufferedImage toReturn = CFilters.copyImage(image);
        for (int col = 0; col < basewidth; col++) {
            int row = (int) Math.round(curve.predict(col));
            if (row > 0 && row < baseheight) {
                toReturn.setRGB(col, row, Color.white.getRGB());
            }
        }
        return toReturn;
    }
}
