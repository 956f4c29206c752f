package ixvito.data;

/**
 * Representation of a vertex
 * coord[0] x-coordinate
 * coord[1] y-coordinate
 * coord[2] z-coordinate
 *
 * normal[0] x-coordinate of normal vector
 * normal[1] y-coordinate of normal vector
 * normal[2] z-coordinate of normal vector
 *
 * texcoord[0] x-coordinate of texcoord vector
 * texcoord[1] y-coordinate of texcoord vector
 */
public class Vertex{
    
    //identify certain values by position
    public static int X = 0, Y = 1, Z = 2; 

    /**
     * Indexed by X, Y and Z; normal likewise.
     */
    public float[] coord = new float[3];
    public float[] normal = new float[3];
    public float[] texcoord = new float[2];

    @Override
    public String toString() {
        // Prints only coordinate and normal, separated by a tab; texcoord is left out.
        return "c["+coord[0]+" "+coord[1]+" "+coord[2]+"]"+"	n["+normal[0]+" "+normal[1]+" "+normal[2]+"]";
    }
}
