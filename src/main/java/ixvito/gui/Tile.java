/*
 * Models one square cell of an editable height map as a Swing panel: four corner heights in
 * vertexlevel, mouse handlers that raise, lower or select the cell, and painting that shades it as
 * two triangles by height. A press or a drag over the cell calls raise or sink. adapt then copies
 * this cell's edge heights into each unlocked edge neighbour and recurses through the neighbours
 * that changed, so the surface stays continuous. The owning Terrain supplies neighbours, level
 * colours and the selection mode. It also holds the tile where the current drag started, which a
 * press sets and a release clears. getLevel splits the corners into a ground level and a ramp
 * level, and most height edits and both direction getters build on that split.
 */
package ixvito.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public class Tile extends JPanel {
    
    /**
     * Arguments for getLevel: RAMPLEVEL asks for the odd corner's level, GROUNDLEVEL for the level
     * most corners share.
     */
    public static final boolean RAMPLEVEL = true;
    public static final boolean GROUNDLEVEL = false;

    /**
     * Grid coordinates within the terrain, used as the corners of a rectangle selection.
     */
    private int tileX;
    private int tileY;
    
    /**
     * Only the four entries with indices 0 and 2 hold heights. The first index runs left to right
     * and the second top to bottom, so [2][0] is the top-right corner; getVertexLevel maps offsets
     * -1..1 onto 0..2.
     */
    private int[][] vertexlevel = new int[3][3];
    private Terrain terrain;
    private Color[] interpcolor;
    /**
     * adaptNeighbours skips a locked tile, so height changes neither enter it nor spread through
     * it.
     */
    private boolean locked;
    /**
     * Toggled in selection mode; paintColor then draws the tile in a red-blue ramp instead of
     * grey.
     */
    private boolean selected;
    private boolean playerstartingpoint;
    private boolean itemseedpoint;
    /**
     * When true, paint fills the tile with the single colour of getMidLevel instead of two shaded
     * triangles.
     */
    private boolean simplepaint = false;
    
    public Tile(int x, int y, Terrain terrain) {
        locked = false;
        tileX = x;
        tileY = y;
        // All corners are still 0 here, so setDirection(0,0) writes only the middle column and the
        // tile starts flat at level 0. It reads only vertexlevel, so it can run before terrain is
        // assigned.
        setDirection(0,0);
        selected = false;
        playerstartingpoint = false;
        itemseedpoint = false;
        
        this.terrain = terrain;
        initComponents();
    }
    
    private void initComponents() {
	setLayout( new BorderLayout() );
        addMouseListener( new MouseAdapter(){
            @Override
            public void mouseClicked( MouseEvent evt ){
                formMouseClicked( evt );
            }

            @Override
            public void mouseEntered(MouseEvent evt) {
                formMouseEntered(evt);
            }

            @Override
            public void mousePressed(MouseEvent evt) {
                formMousePressed(evt);
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                formMouseReleased(evt);
            }
        });
    }

    private void formMouseReleased(MouseEvent evt) {
        // Release coordinates are relative to the pressed tile, so adding its position gives
        // terrain coordinates. A release outside the terrain or over a grid gap sets no rectangle.
        Component released = terrain.getComponentAt(getX()+evt.getX(), getY()+evt.getY());
        // In selection mode, an Alt-release applies the first pressed tile's new selection state
        // to the whole rectangle between it and the tile under the pointer.
        if( terrain.hasSelectionMode() && evt.isAltDown() && released instanceof Tile){
                terrain.selectTiles(terrain.getFirstKlicked().getTileX(),
                                    terrain.getFirstKlicked().getTileY(),
                                    ((Tile)released).getTileX(),
                                    ((Tile)released).getTileY(),
                                    terrain.getFirstKlicked().isSelected());
                terrain.repaint();
         }
        // Clearing the start tile ends the drag, so later mouseEntered events do nothing until the
        // next press.
        if( terrain.getFirstKlicked() != null ) {
            terrain.setFirstKlicked(null);
        }
    }
    
    /**
     * Acts only while a drag is in progress. In selection mode without Alt, the entered tile
     * copies the first tile's state; with Alt it only repaints and the rectangle is applied on
     * release. Outside selection mode, each entered tile is raised, or sunk with Alt, exactly as
     * on a press.
     */
    private void formMouseEntered(MouseEvent evt) {
        if( terrain.getFirstKlicked() != null ) {
            if( terrain.hasSelectionMode()){
                if( !evt.isAltDown() ){
                    selected = terrain.getFirstKlicked().isSelected();
                }                 
                repaint();
             }else{
                if( evt.isAltDown() ){
                    sink();
                }else{
                    raise();
                }
                adapt();               
                if( terrain.checkLevels() ){
                    terrain.repaint();
                }
            }
        }
    }
    
    private void formMousePressed(MouseEvent evt) {
        // The right button, or Ctrl with the left button, opens the popup and starts no drag.
        if( evt.getButton() == MouseEvent.BUTTON3 || evt.getButton() == MouseEvent.BUTTON1 && evt.isControlDown()) {
            terrain.showPopupMenu(evt);
        } else {
            // Recording this tile starts the drag that formMouseEntered continues and
            // formMouseReleased ends.
            terrain.setFirstKlicked(this);
            if( terrain.hasSelectionMode()){
                if( selected ){
                    selected = false;
                }else{
                    selected = true;
                }                 
                repaint();
            }else{
                if( evt.isAltDown() ){
                    sink();
                }else{
                    raise();
                }
                // After the height change, adapt brings neighbouring edges into line before
                // anything is repainted.
                adapt();               
                if( terrain.checkLevels() ){
                    terrain.repaint();
                }
            }
        }
    }
    
    private void formMouseClicked(MouseEvent evt) {
    }
    
    @Override
    public void paint( Graphics graphics ) {
        if( simplepaint ){
            paintColor( graphics, terrain.getLevelColor(getMidLevel()).getRed());
            graphics.fillRect(0, 0, getWidth(), getHeight());
        }else{
            // Direction (1,-1) or (-1,1), for example a single raised top-right corner, cuts the
            // tile along the top-left to bottom-right diagonal when the terrain enables it. Any
            // other tile is cut from top-right to bottom-left. Each drawTriangle call lists the
            // two ends of a vertical leg, then the corner across the horizontal leg.
            if( getDirX() == -getDirY() && terrain.hasChangingTriangles() ){
                drawTriangle(0, 0, terrain.getLevelColor(vertexlevel[0][0]).getRed(), 0, getHeight(), terrain.getLevelColor(vertexlevel[0][2]).getRed(), getWidth(), terrain.getLevelColor(vertexlevel[2][2]).getRed(), graphics);
                drawTriangle(getWidth(), getHeight(), terrain.getLevelColor(vertexlevel[2][2]).getRed(), getWidth(), 0, terrain.getLevelColor(vertexlevel[2][0]).getRed(), 0, terrain.getLevelColor(vertexlevel[0][0]).getRed(), graphics);
            }else{
                drawTriangle(getWidth(), 0, terrain.getLevelColor(vertexlevel[2][0]).getRed(), getWidth(), getHeight(), terrain.getLevelColor(vertexlevel[2][2]).getRed(), 0, terrain.getLevelColor(vertexlevel[0][2]).getRed(), graphics);
                drawTriangle(0, getHeight(), terrain.getLevelColor(vertexlevel[0][2]).getRed(), 0, 0, terrain.getLevelColor(vertexlevel[0][0]).getRed(), getWidth(), terrain.getLevelColor(vertexlevel[2][0]).getRed(), graphics);
            }
        }
        // Start points get a yellow frame inset by two pixels and item seed points a green frame
        // on the edge, so one tile can show both.
        if( playerstartingpoint ){
            graphics.setColor( new Color(100,100,0));
            graphics.drawRect(2,2,getWidth()-5,getHeight()-5);
            graphics.setColor( new Color(255,255,0));
            graphics.drawRect(3,3,getWidth()-7,getHeight()-7);
        }
        if( itemseedpoint ){
            graphics.setColor( new Color(0,20,0));
            graphics.drawRect(0,0,getWidth()-1,getHeight()-1);
            graphics.setColor( new Color(0,255,0));
            graphics.drawRect(1,1,getWidth()-3,getHeight()-3);
        }
    }
    
    /**
     * Shades a right triangle with its right angle at (x2,y2). (x1,y1) shares that x, and (x3,y2)
     * shares that y. Each step moves one pixel in both x and y over the vertical span, so the
     * shading follows the hypotenuse when the tile is square. The branch chosen depends on which
     * corner greys agree.
     */
    private void drawTriangle( int x1, int y1, int c1, int x2, int y2, int c2, int x3, int c3, Graphics graphics ){
        if( c1==c2 && c1==c3){
            paintColor( graphics, c1);
            int[] x = {x1,x2,x3};
            int[] y = {y1,y2,y2};
            graphics.fillPolygon(x, y, 3);
        }else if( c1 == c2 ){
            int trianglehight = Math.abs(y2-y1);
            int dirx,diry;
            // dirx points from the vertical leg toward the third corner; diry points from the
            // first corner toward the right angle.
            if( x1 == Math.min(x2, x3)){
                dirx = 1;
            }else{
                dirx = -1;
            }
            if( y1 < y2 ){
                diry = 1;
            }else{
                diry = -1;
            }            
            for( int i=0; i<=trianglehight; i++){
                int col = c1 + (c3-c1)*i/trianglehight;
                paintColor( graphics, col);
                graphics.drawLine(x1+i*(dirx), y1+i*(diry), x2+i*dirx, y2);
            }
        }else if( c2 == c3 ){
            int trianglehight = Math.abs(y2-y1);
            int dirx,diry;
            if( x1 == Math.min(x2, x3)){
                dirx = 1;
            }else{
                dirx = -1;
            }
            if( y1 < y2 ){
                diry = 1;
            }else{
                diry = -1;
            }
            // Uniform horizontal leg: draws horizontal rows starting at the first corner, row i
            // reaching i pixels across, shaded from c1 to c3.
            for( int i=0; i<=trianglehight; i++){
                int col = c1 + (c3-c1)*i/trianglehight;
                paintColor( graphics, col);
                graphics.drawLine(x1, y1+i*(diry), x2+i*dirx, y1+i*(diry));
            }
        }else{
            int trianglehight = Math.abs(y2-y1);
            int dirx,diry;
            if( x1 == Math.min(x2, x3)){
                dirx = 1;
            }else{
                dirx = -1;
            }
            if( y1 < y2 ){
                diry = 1;
            }else{
                diry = -1;
            }            
            // General case, pixel by pixel. Row j runs from col1, interpolated c1 to c2 down the
            // vertical leg, toward col2, interpolated c1 to c3 along the hypotenuse. With j=4,
            // col1=100 and col2=150, pixel 2 gets 100+50*2/5 = 120.
            for( int j=0; j<=trianglehight; j++){
                int col1 = c1 + (c2-c1)*j/trianglehight;
                int col2 = c1 + (c3-c1)*j/trianglehight;
                for( int i=0; i<=j; i++){
                    int col = col1 + (col2-col1)*i/(j+1);
                    paintColor( graphics, col);
                    graphics.drawLine(x1+i*dirx, y1+j*diry, x1+i*dirx, y1+j*diry);
                }                
            }
        }
    }
    
    /**
     * col must lie in 0..255 or the Color constructor throws IllegalArgumentException. Values
     * interpolated between two greys in that range stay inside it.
     */
    private void paintColor( Graphics graphics, int col ){
        if( selected ){
            graphics.setColor( new Color(col,0,255-col));
        }else{
            graphics.setColor( new Color(col,col,col));
        }
    }
    
    public void lock(boolean lock) {
        locked = lock;
    }
    
    public boolean isLocked() {
        return locked;
    }
    
    public void select(boolean select){
        selected = select;
    }
    
    public boolean isSelected(){
        return selected;
    }
    
    public void setPlayerStartingPoint(boolean sp){
        playerstartingpoint = sp;
    }
    
    public boolean isPlayerStartingPoint(){
        return playerstartingpoint;
    }
    
    public void setItemSeedPoint(boolean sp){
        itemseedpoint = sp;
    }
    
    public boolean isItemSeedPoint(){
        return itemseedpoint;
    }
    
    public int getTileX() {
        return tileX;
    }
    
    public int getTileY() {
        return tileY;
    }

    /**
     * x and y are offsets of -1, 0 or 1, so (-1,-1) is the top-left corner and (1,1) the
     * bottom-right.
     */
    public int getVertexLevel( int x, int y ){
        return vertexlevel[x + 1][ y + 1];
    }
    
    /**
     * Each call to getNomals builds new arrays, so a caller may change the result without touching
     * the tile.
     */
    public float[] getVertexNormal(int x, int y) {
        return getNomals()[x+1][y+1];
    }
    
    /**
     * Sums the normals of the tiles meeting at corner (x,y), where x and y are each -1 or 1. These
     * are this tile, the diagonal neighbour through its opposite corner, and the edge neighbours
     * at (x,0) and (0,y) through their mirrored corners. Absent neighbours add nothing, and the
     * sum is not normalised.
     */
    public float[] getMeanVector(int x, int y) {
        float[] n = getVertexNormal(x, y);
        if(terrain.getNeighbour(this,x,y)!=null) {
            float[] nn = terrain.getNeighbour(this,x,y).getVertexNormal(-x,-y);
            n[0] += nn[0];
            n[1] += nn[1];
            n[2] += nn[2];
        }
        
        if(terrain.getNeighbour(this,x,0)!=null) {
             float[] nn = terrain.getNeighbour(this,x,0).getVertexNormal(-x,y);
            n[0] += nn[0];
            n[1] += nn[1];
            n[2] += nn[2];
        }
        
        if(terrain.getNeighbour(this,0,y)!=null) {
             float[] nn = terrain.getNeighbour(this,0,y).getVertexNormal(x,-y);
            n[0] += nn[0];
            n[1] += nn[1];
            n[2] += nn[2];
        }

        return n;
    }
    
    /**
     * Each normal is (-dh/dx, -dh/dy, 1), unnormalised, using height differences across the tile.
     * norm1 belongs to the top-left triangle and norm2 to the bottom-right one of the top-right to
     * bottom-left cut. The two shared corners get the sum of both normals, and the middle entries
     * stay zero.
     */
    public float[][][] getNomals() {
        float[][][] n = new float[3][3][3];
        
        float[] norm1 = new float[3];
        norm1[0] = -(vertexlevel[2][0]-vertexlevel[0][0]);
        norm1[1] = -(vertexlevel[0][2]-vertexlevel[0][0]);
        norm1[2] = 1;
        
        float[] norm2 = new float[3];
        norm2[0] = (vertexlevel[0][2]-vertexlevel[2][2]);
        norm2[1] = (vertexlevel[2][0]-vertexlevel[2][2]);
        norm2[2] = 1;
        
        n[0][2][0] = norm1[0]+norm2[0];
        n[0][2][1] = norm1[1]+norm2[1];
        n[0][2][2] = norm1[2]+norm2[2];        
        
        n[2][0][0] = norm1[0]+norm2[0];
        n[2][0][1] = norm1[1]+norm2[1];
        n[2][0][2] = norm1[2]+norm2[2];        
        
        n[0][0] = norm1;
        n[2][2] = norm2;
        
        return n;
    }
    
    /**
     * Counts corners at the minimum height against all others, so with three distinct heights the
     * middle one joins the max side. Corners 2,2,2,3 give ground 2 and ramp 3; corners 3,3,3,2
     * give ground 3 and ramp 2.
     */
    public int getLevel( boolean ramp ){
        int min = Math.min(vertexlevel[0][0], Math.min(vertexlevel[2][0], 
                Math.min(vertexlevel[2][2], vertexlevel[0][2])));
        int max = Math.max(vertexlevel[0][0], Math.max(vertexlevel[2][0], 
                Math.max(vertexlevel[2][2],vertexlevel[0][2])));
        int minvertices = 0, maxvertices = 0;
        for( int i=0; i<3; i+=2)
            for( int j=0; j<3; j+=2)
                if( vertexlevel[i][j] == min ){
                    minvertices++;
                }else{
                    maxvertices++;
                }
        // A 2:2 split returns max as the ramp level and min as the ground level. When all four
        // corners are equal, min equals max and both answers agree.
        if( minvertices == maxvertices){
            if( ramp == RAMPLEVEL){
                return max;
            }else{
                return min;
            }
        }else{
            // The comparison binds before ==. With three corners at min, the ramp query yields max
            // and the ground query min; with three above min, the reverse.
            if( minvertices > maxvertices == ramp){
                return max;
            }else{
                return min;
            }
        }
    }
    
    public int getUpperLevel(){
        return Math.max(vertexlevel[0][0], Math.max(vertexlevel[2][0], 
                Math.max(vertexlevel[2][2],vertexlevel[0][2])));
    }
    
    public int getLowerLevel(){
        return Math.min(vertexlevel[0][0], Math.min(vertexlevel[2][0], 
                Math.min(vertexlevel[2][2], vertexlevel[0][2])));
    }
    
    /**
     * Returns the first corner strictly between the lowest and highest heights, or 0 when no such
     * corner exists, as on a flat tile.
     */
    public int getMidLevel(){        
        for( int i=0; i<3; i+=2)
            for( int j=0; j<3; j+=2)
                if( vertexlevel[i][j] != getUpperLevel() && vertexlevel[i][j] != getLowerLevel() ){
                    return vertexlevel[i][j];
                }
        return 0;
    }
    
    /**
     * Negative exactly when a single corner sits at the minimum height, zero only when flat,
     * positive otherwise.
     */
    public int getRampHight(){
        return getLevel(RAMPLEVEL) - getLevel(GROUNDLEVEL);
    }
    
    /**
     * clone copies only the outer array, so the tile shares the row arrays of hight with the
     * caller. The tooltip lists the corners clockwise from top-left.
     */
    public void setVertices( int[][] hight ){
        vertexlevel = hight.clone();
        setToolTipText( vertexlevel[0][0] + ":" + vertexlevel[2][0] + ":" + vertexlevel[2][2] + ":" + vertexlevel[0][2]);
    }

    /**
     * Shifts all four corners so the ground level becomes level and the shape is kept: 2,2,2,3
     * with setLevel(5) becomes 5,5,5,6.
     */
    public void setLevel( int level ){
        int oldlevel = getLevel(GROUNDLEVEL);
        for( int i=0; i<3; i+=2)
            for( int j=0; j<3; j+=2)
                vertexlevel[i][j] += - oldlevel + level;
    }

    /**
     * Moves only the corners at the current ramp level: 2,2,2,3 with setRampLevel(4) becomes
     * 2,2,2,4. On a flat tile, ramp and ground coincide, so all corners move.
     */
    public void setRampLevel( int level ){
        int oldlevel = getLevel(RAMPLEVEL);
        for( int i=0; i<3; i+=2)
            for( int j=0; j<3; j+=2)
                if( vertexlevel[i][j] == oldlevel ){
                    vertexlevel[i][j] += - oldlevel + level;            
                }
    }

    /**
     * Reshapes the tile into a ramp facing (x,y) while keeping its ground and ramp levels; a flat
     * tile gets a ramp one unit high. y=0 raises the whole x side, x=0 the whole y side, and
     * nonzero x and y raise only that corner. (0,0) writes only the middle column and changes no
     * height.
     */
    public void setDirection( int x, int y ){
        int level = getLevel(GROUNDLEVEL), ramplevel = getLevel(RAMPLEVEL);
        if( ramplevel == level ) ramplevel = level + 1;
        if( y == 0 ){
            vertexlevel[x+1][0] = ramplevel;
            vertexlevel[x+1][2] = ramplevel;
            vertexlevel[-x+1][0] = level;
            vertexlevel[-x+1][2] = level;
        }else if( x == 0 ){
            vertexlevel[0][y+1] = ramplevel;
            vertexlevel[2][y+1] = ramplevel;
            vertexlevel[0][-y+1] = level;
            vertexlevel[2][-y+1] = level;
        }else{
            vertexlevel[x+1][y+1] = ramplevel;
            vertexlevel[x+1][-y+1] = level;
            vertexlevel[-x+1][-y+1] = level;
            vertexlevel[-x+1][y+1] = level;
        }
    }


    /**
     * The other axis is read back from the current corners, so it is kept.
     */
    public void setDirX( int x ){
        setDirection(x, getDirY() );
    }

    public void setDirY( int y ){
        setDirection(getDirX(), y);
    }

    /**
     * Returns -1, 0 or 1 for the side the ramp rises toward. A negative ramp height flips the sign
     * so the result points at the lone low corner, so both a raised [2][2] and a pit at [2][2]
     * give 1.
     */
    public int getDirX(){
        int dir = 1;
        if( getRampHight() < 0 ) dir = -1;
        // A diagonal saddle, with opposite corners equal in pairs, has no higher column. Its sign
        // comes from whether the top-left corner is below the bottom-left one.
        if( vertexlevel[0][0] == vertexlevel[2][2] && vertexlevel[0][2] == vertexlevel[2][0] && vertexlevel[0][0] != vertexlevel[0][2]){
            if( vertexlevel[0][0] < vertexlevel[0][2]){
                return 1*dir;
            }
            return -1*dir;
        }
        // If the left column is at least as high as the right in both rows, the slope faces -1, or
        // 0 when the columns are equal.
        if( vertexlevel[0][0] >= vertexlevel[2][0] && vertexlevel[0][2] >= vertexlevel[2][2]){
            if( vertexlevel[0][0] <= vertexlevel[2][0] && vertexlevel[0][2] <= vertexlevel[2][2]){
                return 0;
            }
            return -1*dir;
        }
        return 1*dir;
    }

    /**
     * Same scheme on rows: a top row at least as high as the bottom in both columns gives -1,
     * equal rows give 0, otherwise 1, with the sign flipped for a negative ramp height.
     */
    public int getDirY(){
        int dir = 1;
        if( getRampHight() < 0 ) dir = -1;
        if( vertexlevel[0][0] >= vertexlevel[0][2] && vertexlevel[2][0] >= vertexlevel[2][2]){
            if( vertexlevel[0][0] <= vertexlevel[0][2] && vertexlevel[2][0] <= vertexlevel[2][2]){
                return 0;
            }
            return -1*dir;
        }
        return 1*dir;
    }
    
    /**
     * Lifts the lowest corners by one. A pit lifts its lone low corner; otherwise all corners rise
     * and the ramp corners drop back, so 2,2,2,4 becomes 3,3,3,4 and 2,2,2,3 becomes flat at 3.
     */
    public void raise(){
        if( getRampHight() < 0 ){            
            setRampLevel( getLevel(RAMPLEVEL) + 1 );            
        }else{
            setLevel( getLevel(GROUNDLEVEL) + 1);
            if( getRampHight() != 0 ){
                setRampLevel( getLevel(RAMPLEVEL) - 1);
            }
        }
    }
    
    /**
     * Lowers the highest corners by one. A pit first lifts its low corner and then drops all four,
     * so 3,3,3,1 becomes 2,2,2,1. A ramp lowers its ramp corners, and a flat tile drops as a
     * whole.
     */
    public void sink(){
        if( getRampHight() < 0 ){
            setRampLevel( getLevel(RAMPLEVEL) + 1 );
            setLevel( getLevel(GROUNDLEVEL) - 1 );
        }else
            if( getRampHight() != 0 ){

                setRampLevel( getLevel(RAMPLEVEL) - 1 );
            }else{
                setLevel( getLevel(GROUNDLEVEL) - 1 );
            }
    }
    
    /**
     * Called on a neighbour of an edited tile, with an offset pointing back to that tile. It
     * copies the edited tile's two corners on the shared edge onto the matching corners here, and
     * returns true only if a height changed. With (0,1), for example, n's top-left and top-right
     * become this tile's bottom-left and bottom-right.
     */
    private boolean adapt(int x, int y){

        Tile n = terrain.getNeighbour( this, x, y );
        
        int q1x,q1y,q2x,q2y;
        
        if( x == 0 ){
            q1x = -1;
            q1y = -y;
            q2x = 1;
            q2y = -y;
        }else{
            q1x = -x;
            q1y = -1;
            q2x = -x;
            q2y = 1;
        }        
       
        int q1h = n.getVertexLevel(q1x, q1y);
        int q2h = n.getVertexLevel(q2x, q2y);
        
        if( (getVertexLevel( -q2x, -q2y ) != q1h ) || ( getVertexLevel( -q1x, -q1y ) != q2h ) ){
            // Building a new array from the current corners plus the two copied ones means
            // setVertices shares no rows with n.
            int[][] ph = new int[3][3];
            
            ph[0][0] = getVertexLevel(-1, -1); ph[2][0] = getVertexLevel(1, -1);
            ph[2][2] = getVertexLevel(1, 1); ph[0][2] = getVertexLevel(-1, 1);
            
            ph[-q2x+1][-q2y+1] = q1h;  ph[-q1x+1][-q1y+1] = q2h;

            setVertices( ph );
            return true;
        } 
        return false;
    }
    
    /**
     * Spreads a height change outward. Each unlocked edge neighbour matches its shared edge to
     * this tile, and each one that changed adapts its own neighbours in turn. A branch stops at a
     * locked or unchanged tile, and diagonal neighbours are reached through edge neighbours.
     */
    public void adapt(){
        boolean[] adapted;
        adapted = adaptNeighbours();
	
        if( terrain.getNeighbour( this, 0, -1) != null && adapted[0] ){
            terrain.getNeighbour( this, 0, -1).adapt();
        }
        if( terrain.getNeighbour( this, 0, 1 ) != null && adapted[1] ){
            terrain.getNeighbour( this, 0, 1 ).adapt();
        }
        if( terrain.getNeighbour( this, -1, 0) != null && adapted[2] ){
            terrain.getNeighbour( this, -1, 0).adapt();
        }
        if( terrain.getNeighbour( this, 1, 0) != null && adapted[3] ){
            terrain.getNeighbour( this, 1, 0).adapt();
        }
        repaint();
    }

    
    /**
     * Entries are up, down, left and right. Each stays false when that neighbour is absent, locked
     * or already matching.
     */
    private boolean[] adaptNeighbours(){       
        boolean[] adapted;
        adapted = new boolean[4];
	
        if( terrain.getNeighbour( this, 0, -1) != null && !terrain.getNeighbour( this, 0, -1).isLocked() ){
            if( terrain.getNeighbour( this, 0, -1).adapt( 0, 1 ) ){
                adapted[0]=true;
            }else{
                adapted[0]=false;
            }
        }
        if( terrain.getNeighbour( this, 0, 1 ) != null && !terrain.getNeighbour( this, 0, 1 ).isLocked() ){
            if( terrain.getNeighbour( this, 0, 1 ).adapt( 0, -1 ) ){
                adapted[1]=true;
            }else{
                adapted[1]=false;
            }
        }
        if( terrain.getNeighbour( this, -1, 0) != null && !terrain.getNeighbour( this, -1, 0).isLocked() ){
            if( terrain.getNeighbour( this, -1, 0).adapt( 1, 0 ) ){                
                adapted[2]=true;
            }else{                
                adapted[2]=false;
            }
        }
        if( terrain.getNeighbour( this, 1, 0) != null && !terrain.getNeighbour( this, 1, 0).isLocked() ){
            if( terrain.getNeighbour( this, 1, 0).adapt( -1, 0 ) ){
                adapted[3]=true;
            }else{
                adapted[3]=false;
            }
        }        
        return adapted;
    }
}
