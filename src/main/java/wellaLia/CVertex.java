/*
 * Graph node holding a pixel position, a luminance value, outgoing edges, and the best distance
 * and predecessor a path search records; vertices are ordered by that distance.
 */
package wellaLia;

import java.awt.Point;
import java.util.ArrayList;

public class CVertex implements Comparable<CVertex> {
    public int lum;
    public int x, y;
    public ArrayList<Edge> adjacencies;
    /**
     * Starts at infinity so any finite distance compares smaller, which sorts unreached vertices
     * last.
     */
    public double minDistance = Double.POSITIVE_INFINITY;
    public CVertex previous;

    public CVertex(int xPos, int yPos, int lumosity) {
        this.x = xPos;
        this.y = yPos;
        this.lum = lumosity;
        adjacencies = new ArrayList<Edge>();
    }

    public String toString() {
        return "" + x + "," + y + ": " + adjacencies;
    }

    public int compareTo(CVertex other) {
        return Double.compare(minDistance, other.minDistance);
    }
    
    public Point getPoint() {
        return new Point(x, y);
    }
    
    /**
     * The edges are new objects, but their targets and the previous link still refer to the same
     * vertices as the original.
     */
    public CVertex copy() {
        CVertex toReturn = new CVertex(this.x, this.y, this.lum);
        toReturn.previous = this.previous;
        toReturn.minDistance = this.minDistance;
        for (Edge e : adjacencies) {
            toReturn.adjacencies.add(new Edge(e.target, e.weight));
        }
        return toReturn;
    }
}
