/*
 * Holds one directed, weighted link to a target CVertex, narrowing the weight to float.
 */
package wellaLia;

class Edge{
	public final CVertex target;
	public final float weight;

	public Edge(CVertex argTarget, double argWeight){
		target = argTarget; 
		weight = (float) argWeight;
	}
	public String toString(){
		return target.x+", "+target.y+": "+weight;
	}
}
