package wellaLia;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

public class CWeightedGraph
{
	public final static int GRADIENT_ANY = 0;
	public final static int GRADIENT_LIGHT_TO_DARK = 2;
	
	public final static int GRADIENT_DARK_TO_LIGHT = 4;
	private final static double MIN_WEIGHT = 0.00001;
	private final static double MAX_WEIGHT = 100000000;
	private boolean isNew;
	private int gradient;

	private double verticalPenalty;
	private final boolean linearWeight = true;
	private boolean searchFromBottom = false;
	private double smoothnessPenalty;
	private int[] refPoints = null;

	private BufferedImage frame;
	private CVertex[][] graph;
	
	private CVertex startPoint;
	public CWeightedGraph(BufferedImage processedFrame)
	{
		gradient = GRADIENT_ANY;

		
		frame = processedFrame;
		// Two extra columns: column 0 is a virtual source column and column width+1 a virtual
		// target column; pixel column x-1 maps to graph column x.
		graph = new CVertex[frame.getWidth() + 2][frame.getHeight()];
		verticalPenalty = 0;

		createGraph();
		isNew = true;
		// Default start row 4 matches the lowest row of the source column that has outgoing edges.
		startPoint  = graph[0][4];
	}

	public CWeightedGraph(BufferedImage processedFrame, int gradientDirection, double verticalPenalty)	{
		gradient = gradientDirection;
				
		frame = processedFrame;
		graph = new CVertex[frame.getWidth() + 2][frame.getHeight()];
		this.verticalPenalty = verticalPenalty;

		createGraph();
		
		isNew = true;
		startPoint = graph[0][4];
	}
	
	public void reinit(BufferedImage processedFrame, int gradientDirection, double verticalPenalty, 
			 int[] referencePoints, double smoothnessPenalty) {
		refPoints = referencePoints;
		this.smoothnessPenalty = smoothnessPenalty;
		gradient = gradientDirection;

		frame = processedFrame;
		this.verticalPenalty = verticalPenalty;
		recalculateGraph();
		startPoint  = graph[0][4];
	}
	
	public void reinit(BufferedImage processedFrame, int gradientDirection, double verticalPenalty) {
		reinit(processedFrame, gradientDirection, verticalPenalty, null, 0);
	}
	
	private double getWeight(CVertex from, CVertex to)
	{
		double gradA = 0.0, gradB = 0.0;
		
		if(gradient == GRADIENT_DARK_TO_LIGHT)
		{
			/* we search from a dark difference to a lighter one */
			gradA = (from.lum - graph[from.x][from.y-1].lum) / 256.0;
			gradB = (to.lum - graph[to.x][to.y-1].lum) / 256.0;
		}
		else if(gradient == GRADIENT_LIGHT_TO_DARK)
		{
			gradA = (graph[from.x][from.y-1].lum - from.lum) / 256.0;
			gradB = (graph[to.x][to.y-1].lum - to.lum) / 256.0;
		}
		else
		{
			// Absolute difference over 300 keeps each term below 1, so 2 - (gradA + gradB) stays
			// positive; for example a jump from 0 to 255 gives 0.85 per term and a weight of about
			// 0.3.
			gradA = Math.abs((graph[from.x][from.y-1].lum - from.lum) / 300.0);
			gradB = Math.abs((graph[to.x][to.y-1].lum - to.lum) / 300.0);
		}

		double weight;
		
		if(linearWeight)
			weight = 2 - (gradA + gradB) + MIN_WEIGHT;
		else
			weight = 1.0 / (0.01 + gradA + gradB);
		/* add the basic vertical penalty */
		if(from.y != to.y)
			weight += verticalPenalty;
		
		return weight;
	}
	 
	private void createGraph()
	{	
		// The last image row gets no vertex here; row height-1 of column 0 is set separately, and
		// every edge loop stops at height-3 so y+1 never reaches it.
		for(int y=0; y < frame.getHeight()-1; y++) {
			graph[0][y] = new CVertex(0,y,0);
			graph[frame.getWidth() + 1][y] = new CVertex(frame.getWidth() + 1, y, 0);
		}
		
		for(int x=1; x < frame.getWidth() + 1; x++) {
			for(int y=0; y < frame.getHeight()-1; y++) {
				graph[x][y] = new CVertex(x,y, CFilters.getLum(frame.getRGB(x - 1, y)));
			}
		}
		// Row 2 of the source column only links down to row 3, joining the chain of source
		// vertices.
		graph[0][2].adjacencies.add(new Edge(graph[0][3], MIN_WEIGHT));		
		graph[0][frame.getHeight() - 1] = new CVertex(0, frame.getHeight() - 1, 0);
		graph[0][frame.getHeight() - 1].adjacencies.add(new Edge(graph[0][frame.getHeight() - 1], MIN_WEIGHT));
		
		/* linking the vertex moving to the right */
		for(int y = 3; y < frame.getHeight() - 2; y++) {
			CVertex current, v;
			current = graph[0][y];
			double weight;
			ArrayList<Edge> edges = current.adjacencies;
			// upwards edge
			edges.add(new Edge(graph[0][y-1], MIN_WEIGHT));
			// downwards edge
			edges.add(new Edge(graph[0][y+1], MIN_WEIGHT));
			// edge to the upper right
	
			weight = getWeight(current, v = graph[1][y - 1]);
			edges.add(new Edge(v, weight));
			// edge to the right (the distance is 1 here, as the gradient is computed between vertices)
			weight = getWeight(current,  v = graph[1][y ]);
			edges.add(new Edge(v, weight));
			// edge to the lower right
			weight = getWeight(current,  v = graph[1][y + 1]);
			edges.add(new Edge(v, weight));
		}
	
		/* adding edges going to target point */
		for(int y= 3; y < frame.getHeight() - 2; y++) 
		{
			int lastx = frame.getWidth() + 1;

			CVertex current = graph[lastx][y];
			ArrayList<Edge> edges = current.adjacencies;
			// upwards edge
			edges.add(new Edge(graph[lastx][y-1], MIN_WEIGHT));
			// downwards edge
			edges.add(new Edge(graph[lastx][y+1], MIN_WEIGHT));
			// heavily weighted downwards edge
			edges.add(new Edge(graph[lastx][y+1], MAX_WEIGHT));			
		}

		for(int x = 1; x < frame.getWidth() + 1; x++) 
		{
			// Starts at row 3 because getWeight reads the row above both ends, and an up-right
			// edge from row 3 reaches row 2, whose row above (row 1) exists.
			for(int y= 3; y < frame.getHeight() - 2; y++) {
				calculateEdgeWeights(x,y);
			}
		}
	}
	
	
	private void recalculateGraph()
	{	
		// Every luminance is taken from the new frame before any weight reads it.
		for(int x = 1; x < frame.getWidth() + 1; x++)
			for(int y = 0; y < frame.getHeight() - 1; y++)
				graph[x][y].lum = CFilters.getLum(frame.getRGB(x - 1, y));

		/* linking the vertex moving to the right */
		for(int y= 3; y < frame.getHeight() - 2; y++) 
		{
			CVertex current, v;
			current = graph[0][y];
			double weight;
			ArrayList<Edge> edges = current.adjacencies;
			// reset the vertex
			edges.clear();
			
			// upwards edge
			edges.add(new Edge(graph[0][y-1], MIN_WEIGHT));
			// downwards edge
			edges.add(new Edge(graph[0][y+1], MIN_WEIGHT));
			// edge to the upper right
	
			weight = getWeight(current, v = graph[1][y - 1]);
			edges.add(new Edge(v, weight));
			// edge to the right (the distance is 1 here, as the gradient is computed between vertices)
			weight = getWeight(current,  v = graph[1][y ]);
			edges.add(new Edge(v, weight));
			// edge to the lower right
			weight = getWeight(current,  v = graph[1][y + 1]);
			edges.add(new Edge(v, weight));
		}

		for(int x = 1; x < frame.getWidth() + 1; x++) 
		{
			for(int y= 2; y < frame.getHeight() - 2; y++) {
				
				graph[x][y].adjacencies.clear();
				
				calculateEdgeWeights(x,y);
			}
		}
	}

	
	private void calculateEdgeWeights(int x, int y) {
		CVertex current = graph[x][y];
		double weight;

		// edge to the vertex below
		current.adjacencies.add(new Edge(graph[x][y+1], getWeight(graph[x][y+1], current)));
		
		// edge to the upper right
		weight = getWeight(current, graph[x+1][y-1]);
		current.adjacencies.add(new Edge(graph[x+1][y-1], weight)); 
		
		// edge to the vertex above
		current.adjacencies.add(new Edge(graph[x][y-1], getWeight(graph[x][y-1], current)));
		
		// edge to the lower right
		weight = getWeight(current, graph[x+1][y+1]);
		current.adjacencies.add(new Edge(graph[x+1][y+1], weight)); 
		
		// edge to the right (the distance is 1 here, as the gradient is computed between vertices)
		weight = getWeight(current, graph[x+1][y]);
		current.adjacencies.add(new Edge(graph[x+1][y], weight));
	}
	
	/* if we know with certainty that the edge must go through a certain point */
	public void addReferencePoint(Point p, int precision)
	{
		// Guards keep p.x+1 and the rows from p.y-precision to p.y+precision inside the graph.
		if(p.x <= 0 || p.x >= frame.getWidth()) return;
		if(p.y + Math.abs(precision) > frame.getHeight() - 2 || p.y - Math.abs(precision) < 1) return;
		
		/* remove all edges from the point */
		// Clearing a row also empties the row next to it, through the edges to it, so the loops
		// stop one row short and the rows within precision of the point stay open.
		for(int y=1; y < p.y - precision - 1; y++)
		{
			clearEdges(graph[p.x][y]);
			// Emptying the neighbour column's lists too keeps paths from skirting the reference
			// point through column p.x+1.
			graph[p.x + 1][y].adjacencies = new ArrayList<Edge>();
		}
		for(int y=p.y + precision + 2; y < frame.getHeight() - 1; y++)
		{
			clearEdges(graph[p.x][y]);
			graph[p.x + 1][y].adjacencies = new ArrayList<Edge>();
		}	
		
		return;
	}
	/* if we know with certainty that the edge must go through a certain point */
	public void addReferencePoint(Point p, int distance, boolean above)
	{
		if(p.x == 0 || p.x == frame.getWidth()) return;

		try
		{
		if(above)
			for(int y=1; y < p.y - distance; y++)
			{
				clearEdges(graph[p.x][y]);
				graph[p.x + 1][y].adjacencies = new ArrayList<Edge>();
			}
		else
			for(int y=p.y + distance; y < frame.getHeight() - 1; y++)
			{
				clearEdges(graph[p.x][y]);
				graph[p.x + 1][y].adjacencies = new ArrayList<Edge>();
			}
		} catch(NullPointerException | ArrayIndexOutOfBoundsException npe)
		{
			System.out.println("Warning, reference point out of bounds. Path not possible");
		}
	}

	/* add back the edges for that point */
	public void removeReferencePoint(Point p)
	{
		// Recomputes columns p.x-1 to p.x+1, undoing the clearing of columns p.x and p.x+1 done by
		// addReferencePoint.
		if(p.x < 1 || p.x  > frame.getWidth() - 1) return;
		
		for(int y=2; y < frame.getHeight() - 2; y++)
		{
			for(int x=p.x - 1; x <= p.x + 1; x++)
				calculateEdgeWeights(x,y);
		}
	}
	
	/* isolates an area from the graph */
	public void addExclusionArea(List<CVertex> exclusions, int height)
	{
		for(CVertex u : exclusions) {
			// Skips the first and last five columns so the source and target columns are never
			// isolated.
			if(u.x <= 5 || u.x >= frame.getWidth() - 5) continue;
			// No bounds check on y: u.y +/- height must stay within the rows of the graph.
			for(int y = u.y - height; y <= u.y + height; y++)
			{
				CVertex v = graph[u.x][y];
				clearEdges(v);
				v.adjacencies = new ArrayList<Edge>();
			}
		}
	}
	public void addExclusions(List<CVertex> exclusions, int yAdj, boolean searchAbove)
	{

		searchFromBottom = !searchAbove;
		for(CVertex u : exclusions) {
			if(u.y + yAdj >= frame.getHeight() - 1 || u.y + yAdj <= 0 ) continue; 
			CVertex v = graph[u.x][u.y + yAdj];
			if(v.x <= 0 || v.x >= frame.getWidth()) continue;
			// Column 1 is fed directly by the source column, so the source vertex on that row is
			// cut as well.
			if(v.x == 1) {
				clearEdges(graph[0][v.y]);
				graph[0][v.y].adjacencies = new ArrayList<Edge>();
			}
			clearEdges(v);
			v.adjacencies = new ArrayList<Edge>();
		}
		/* update the start point, it can be the lowest horizontal position */
		int max = -1;
		int min = frame.getHeight();
		for(CVertex u : exclusions) {
			// Only exclusions in the first ten columns set the start row, and the loop stops at
			// the first one beyond that, so the list is expected ordered by x.
			if(u.x > 10) break;
			if(u.x > 0)
			{
				if(u.y < min) min = u.y;
				if(u.y > max) max = u.y;
			}
		}

		// The start row is kept on the source rows that have edges, 3 to height-3.
		if(searchFromBottom)
			startPoint = graph[0][Math.max(3, Math.min(max + yAdj + 4, frame.getHeight() - 3))];
		else
			startPoint = graph[0][Math.max(3, Math.min(min + yAdj - 4, frame.getHeight() - 3))];
		
	}

	private void clearEdges(CVertex v)
	{
		if(v == null) return;
		// Empties the lists of every vertex this one points to, cutting paths through it in both
		// directions.
		for(Edge e : v.adjacencies)
			if(e.target != null)
				e.target.adjacencies = new ArrayList<Edge>();
	}
	

	public void cutY(int y)
	{
		// Skips the last two columns so the target column stays connected.
		for(int x=0; x < graph.length - 2; x++)
		{	
			clearEdges(graph[x][y]);
			graph[x][y].adjacencies = new ArrayList<Edge>();
		}
	}
	
	public void setStartY(int y)
	{
		startPoint = graph[0][y];
	}
		
	/**
	 * Dijkstra from source; minDistance must already be infinite on every vertex except source,
	 * which is why getSegment clears distances before every search after the first.
	 */
	private void computePaths(CVertex source, CVertex endPoint) {

		source.minDistance = 0.;
		PriorityQueue<CVertex> vertexQueue = new PriorityQueue<CVertex>();
		vertexQueue.add(source);

		while (!vertexQueue.isEmpty()) {
			CVertex u = vertexQueue.poll();

			// Visit each adjacency vertex of the node
			for (Edge e : u.adjacencies) {
				CVertex v = e.target;
				double weight = e.weight;
				double distanceThroughU = u.minDistance + weight;
				if (distanceThroughU < v.minDistance) {
					// The queue orders by distance read at insert time, so v is removed and
					// re-added after its distance drops; changing it while queued would leave the
					// heap order stale.
					vertexQueue.remove(v);

					v.minDistance = distanceThroughU;
					v.previous = u;
					vertexQueue.add(v);
				}
			}
			
			// Stops once the end point is polled, since its distance is final then; vertices still
			// in the queue keep partial distances, so visualizeDistances shows only the explored
			// part.
			if(u == endPoint)
				      break; // part of the path calculated now !
		}
	}
	
	private List<CVertex> getShortestPathTo(CVertex target) {
		ArrayList<CVertex> path = new ArrayList<CVertex>();
		for (CVertex vertex = target; vertex != null; vertex = vertex.previous)
			path.add(vertex);

		Collections.reverse(path);
		return path;
	}


	
	public List<CVertex> getSegment() {
		
		CVertex endPoint;
		// The first search runs on the distances set when the vertices were created; later ones
		// must reset them.
		if(!isNew) clearDistances();
		isNew = false;
		List<CVertex> segment;
		if(searchFromBottom)
		{
			// Searching from the bottom ends near the top of the target column at row 4, otherwise
			// at row height-4.
			endPoint = graph[frame.getWidth() + 1][4];
			computePaths(startPoint, endPoint);

			segment = getShortestPathTo(endPoint);
		}
		else
		{
		   endPoint = graph[frame.getWidth() + 1][frame.getHeight() - 4];

			computePaths(startPoint, endPoint);

			segment = getShortestPathTo(endPoint);
		}
		return segment;
	}
	
	public List<CVertex> getSegment(Point start, Point end) {

		if(!isNew) clearDistances();
		CVertex endPoint;
		isNew = false;
		
		if(start == null && end == null)
		{
			return getSegment();
		}

		if(start == null)
		{
			// Point coordinates are image coordinates; +1 shifts them to graph columns.
			endPoint = graph[end.x + 1][end.y];
	
			computePaths(startPoint, endPoint);
					
			List<CVertex> segment = getShortestPathTo(endPoint);
			return segment;
		}
		else if(end == null)
		{
			List<CVertex> segment;
			if(searchFromBottom)
			{
				endPoint = graph[frame.getWidth() + 1][4];
				computePaths(graph[start.x + 1][start.y], endPoint);
				segment = getShortestPathTo(endPoint);
			}
			else
			{
			   endPoint = graph[frame.getWidth() + 1][frame.getHeight() - 4];
				computePaths(graph[start.x + 1][start.y], endPoint);
				segment = getShortestPathTo(endPoint);
			}
			return segment;
		}
		else
		{
		  endPoint = graph[end.x + 1][end.y];
		
		  computePaths(graph[start.x + 1][start.y], endPoint);
				
		  List<CVertex> segment = getShortestPathTo(endPoint);
		  return segment;
		}
	}
	
	/* This method should be called every time we do a graph search */
	private void clearDistances()
	{
		for(CVertex[] row : this.graph)
			for(CVertex v : row)
				if(v != null)
				{
					v.minDistance = Double.POSITIVE_INFINITY;
					v.previous = null;
				}
	}

	
	public double getLuminosityAverage(List<CVertex> list, int area)
	{
		int c = 0;
		double sumLum = 0;
		for(CVertex v : list)
		{
			sumLum += this.getLuminosityAverage(v,area);
			c++;
		}
		// Returns NaN for an empty list.
		return sumLum / c;
	}

	public double getLuminosityAverage(CVertex v, int height)
	{
		int c = 0;
		double sumLum = 0;
		// Columns at the edges give 0/0, which is NaN.
		if(v.x <= 1 || v.x >= frame.getWidth() + 1) return sumLum / c;
		c++;
		sumLum+= v.lum;
		// Walks from next to v toward height in either direction; height 0 averages only v itself.
		for(int i=Integer.signum(height); i != height; i+=Integer.signum(height))
		{
			if((v.y + i <= 0) || (v.y + i >= frame.getHeight()-2)) continue;
			c++;
			sumLum += (graph[v.x][v.y+i].lum);
		}
		return sumLum / c;
	}
	
	public BufferedImage visualizeGraph()
	{
		BufferedImage toReturn = CFilters.copyImage(frame);
		for(CVertex[] row : this.graph)
			for(CVertex v : row)
				if(v!= null && v.x > 0 && v.x <= frame.getWidth())
					if(v.adjacencies != null && v.adjacencies.size() < 2)
						toReturn.setRGB(v.x - 1, v.y, Color.white.getRGB());

		/* now draw the start point */
		for(int x = startPoint.x; x < 10; x++)
			toReturn.setRGB(x, startPoint.y, Color.white.getRGB());
		return toReturn;
	}

	public BufferedImage visualizeDistances()
	{
		BufferedImage toReturn = CFilters.copyImage(frame);
		
		double d = 100;
		/* TODO: check if distances are up to date */
		if(searchFromBottom)
			d = graph[frame.getWidth() + 1][4].minDistance;
		else
			d = graph[frame.getWidth() + 1][frame.getHeight() - 4].minDistance;
		
		for(CVertex[] row : this.graph)
			for(CVertex v : row)
				if(v!= null && v.x > 0 && v.x <= frame.getWidth())
					toReturn.setRGB(v.x - 1, v.y, CFilters.getGreyRGB((int) ((v.minDistance / d) * 255.0)));

		return toReturn;
	}
}
