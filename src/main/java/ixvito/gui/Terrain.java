/*
 * Swing panel that edits a heightmap terrain as a grid of Tile components, sizeX columns by sizeY
 * rows, placed by a GridLayout. Heights arrive as a row-major vertex grid with one more vertex
 * than tiles along each axis, either from an image's red channel or from a Vertex array. Each tile
 * gets its four corner heights, and getVertices rebuilds the same grid from the tiles. checkLevels
 * keeps the lowest level at zero and resizes the grey colour table to match. One popup menu shared
 * by all tiles toggles selections, start points and item seed points, which getAttributeString and
 * toString write out as text.
 */
package ixvito.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import ixvito.data.Vertex;

public class Terrain extends JPanel
{
    /**
     * sizeX and sizeY count tiles, not vertices; upperlevel and lowerlevel cache the extremes
     * found by the last checkLevels, and lowerlevel is reset to 0 after each rebase.
     */
    private int sizeX,
                sizeY,
                levels,
                upperlevel,
                lowerlevel;
    /**
     * Indexed [x][y], column first, while the GridLayout fills row by row.
     */
    private Tile[][] tile;
    private Color[] levelcolor;
    /**
     * When nonormals is true, getVertices writes zero normals instead of normalised mean vectors.
     */
    private boolean changingtriangles,
                    selectionmode,
                    nonormals = true;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private Tile firstklicked;

    public Terrain(int x, int y)
    {
        // setLevels(1) ensures levelcolor exists before initTiles calls checkLevels.
        upperlevel = lowerlevel = 0;
        setLevels(1);
        // Sizes must be set before initComponents, whose GridLayout reads getSizeY and getSizeX,
        // and before initTiles, which loops over them.
        sizeX = x;
        sizeY = y;
        tile = new Tile[x][y];
        changingtriangles = false;
        firstklicked = null;
        selectionmode = false;
        this.initComponents();
        this.initTiles();
    }

    /**
     * Each item forwards to a private handler; the handlers find the clicked tile through
     * getInvoker, so the one menu serves every tile.
     */
    private void initComponents()
    {
        pm_popupmenu = new JPopupMenu();
        mi_selectlevel = new JMenuItem();
        mi_deselect = new JMenuItem();
        mi_invertselection = new JMenuItem();
        jSeparator1 = new JSeparator();
        mi_startpoint = new JMenuItem();
        mi_itemseed = new JMenuItem();

        mi_selectlevel.setText("select this level");
        mi_selectlevel.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                mi_selectlevelActionPerformed(evt);
            }
        });
        pm_popupmenu.add(mi_selectlevel);

        mi_deselect.setText("deselect");
        mi_deselect.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                mi_deselectActionPerformed(evt);
            }
        });
        pm_popupmenu.add(mi_deselect);

        mi_invertselection.setText("invert selection");
        mi_invertselection.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                mi_invertselectionActionPerformed(evt);
            }
        });
        pm_popupmenu.add(mi_invertselection);
        pm_popupmenu.add(jSeparator1);

        mi_startpoint.setText("player startposition");
        mi_startpoint.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                mi_startpointActionPerformed(evt);
            }
        });
        pm_popupmenu.add(mi_startpoint);

        mi_itemseed.setText("item seedpoint");
        mi_itemseed.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                mi_itemseedActionPerformed(evt);
            }
        });
        pm_popupmenu.add(mi_itemseed);

        // Rows come from sizeY and columns from sizeX; tiles are added with x varying fastest, so
        // tile[i][j] lands in column i, row j.
        this.setLayout(new GridLayout(this.getSizeY(), this.getSizeX()));
    }

    /**
     * getInvoker is the component passed to show in showPopupMenu, which is the clicked Tile; the
     * item flips that tile's flag.
     */
    private void mi_itemseedActionPerformed(java.awt.event.ActionEvent evt)
    {
        ((Tile)pm_popupmenu.getInvoker()).setItemSeedPoint(!((Tile)pm_popupmenu.getInvoker()).isItemSeedPoint());
        ((Tile)pm_popupmenu.getInvoker()).repaint();
    }

    private void mi_startpointActionPerformed(java.awt.event.ActionEvent evt)
    {
        ((Tile)pm_popupmenu.getInvoker()).setPlayerStartingPoint(!((Tile)pm_popupmenu.getInvoker()).isPlayerStartingPoint());
        ((Tile)pm_popupmenu.getInvoker()).repaint();
    }

    /**
     * Flips every tile's selection, then repaints the whole panel once rather than per tile.
     */
    private void mi_invertselectionActionPerformed(java.awt.event.ActionEvent evt)
    {
        for(int j = 0; j < this.getSizeY(); j++)
            for(int i = 0; i < this.getSizeX(); i++) tile[i][j].select(!tile[i][j].isSelected());
        this.repaint();
    }

    private void mi_deselectActionPerformed(java.awt.event.ActionEvent evt)
    {
        for(int j = 0; j < this.getSizeY(); j++)
            for(int i = 0; i < this.getSizeX(); i++) tile[i][j].select(false);
        this.repaint();
    }

    /**
     * The new state is the inverse of the clicked tile's selection, so the item either selects or
     * deselects the level, matching the label set in showPopupMenu. It applies to every tile whose
     * getLevel(false) equals the clicked tile's, but only where getRampHight is 0, so ramp tiles
     * are left untouched.
     */
    private void mi_selectlevelActionPerformed(java.awt.event.ActionEvent evt)
    {
        boolean sel = !((Tile)pm_popupmenu.getInvoker()).isSelected();
        for(int j = 0; j < this.getSizeY(); j++)
            for(int i = 0; i < this.getSizeX(); i++)
                if(tile[i][j].getLevel(false)==((Tile)pm_popupmenu.getInvoker()).getLevel(false))
                {
                    if(tile[i][j].getRampHight()==0)
                    {
                        tile[i][j].select(sel);
                        tile[i][j].repaint();
                    }
                }
    }

    public int getSizeX()
    {
        return sizeX;
    }

    public int getSizeY()
    {
        return sizeY;
    }

    public Color getLevelColor(int i)
    {
        return levelcolor[i];
    }

    /**
     * Adds the offset to the tile's grid position; for example, tile (0,3) with dirX -1 gives x =
     * -1, so the result is null.
     */
    public Tile getNeighbour(Tile tile, int dirX, int dirY)
    {
        int x = tile.getTileX()+dirX,
            y = tile.getTileY()+dirY;
        if(x>=0&&x<sizeX)
            if(y>=0&&y<sizeY)
                return this.tile[x][y];
        return null;
    }

    /**
     * One vertex per pixel, with its height taken from the red component (0 to 255). A W by H
     * image yields (W-1) by (H-1) tiles; for example, 65x65 pixels gives 64x64 tiles.
     */
    public void importHightImage(BufferedImage img)
    {
        Vertex[] v = new Vertex[img.getWidth()*img.getHeight()];
        for(int j = 0; j < img.getHeight(); j++)
            for(int i = 0; i < img.getWidth(); i++)
            {
                Color c = new Color(img.getRGB(i, j));
                // Row-major index with stride equal to the image width, which matches the stride
                // x+1 that setVertices reads.
                v[j*img.getWidth()+i] = new Vertex();
                v[j*img.getWidth()+i].coord[Vertex.X] = i;
                v[j*img.getWidth()+i].coord[Vertex.Y] = j;
                v[j*img.getWidth()+i].coord[Vertex.Z] = c.getRed();
            }
        this.setVertices(v, img.getWidth()-1, img.getHeight()-1);
    }

    /**
     * Expects v to hold (x+1)*(y+1) vertices in row-major order, where x and y are tile counts; a
     * shorter array throws while reading the corners.
     */
    public void setVertices(Vertex[] v, int x, int y)
    {
        sizeX = x;
        sizeY = y;
        // The tile array and child components are replaced before the corner loop, and the layout
        // is then resized to the new grid.
        tile = new Tile[x][y];
        this.initTiles();
        ((GridLayout)this.getLayout()).setRows(y);
        ((GridLayout)this.getLayout()).setColumns(x);
        // hight is indexed [column][row]; only the four corners (indices 0 and 2) are filled, and
        // the other entries stay 0.
        int[][] hight;
        for(int j = 0; j < this.getSizeY(); j++)
            for(int i = 0; i < this.getSizeX(); i++)
            {
                hight = new int[3][3];
                // The stride is sizeX+1; for example, with sizeX = 4, tile (1,2) reads UL 11, UR
                // 12, LR 17 and LL 16.
                hight[0][0] = Math.round(v[j*(this.getSizeX()+1)+i].coord[Vertex.Z]); //UL
                hight[2][0] = Math.round(v[j*(this.getSizeX()+1)+i+1].coord[Vertex.Z]); //UR
                hight[2][2] = Math.round(v[(j+1)*(this.getSizeX()+1)+i+1].coord[Vertex.Z]); //LR
                hight[0][2] = Math.round(v[(j+1)*(this.getSizeX()+1)+i].coord[Vertex.Z]); //LL
                tile[i][j].setVertices(hight);
            }
        // Rebases the levels so the lowest is 0 and rebuilds the colour table before repainting.
        this.checkLevels();
        this.revalidate();
        this.repaint();
    }

    /**
     * Rebuilds the (sizeX+1)*(sizeY+1) grid in row-major order. Each tile supplies its upper-left
     * corner, the last vertex of each row comes from the rightmost tile's upper-right corner, and
     * the bottom row comes from the lower corners of the bottom tiles. For example, with 2x1 tiles
     * there are 6 vertices: (0,0) and (1,0) come from tiles, (2,0) from tile[1][0] at (1,-1), then
     * (0,1), (1,1) and (2,1) from the bottom edge.
     */
    public Vertex[] getVertices()
    {
        Vertex[] v = new Vertex[(sizeX+1)*(sizeY+1)];
        // Every Vertex is allocated up front because the loops below only write into their fields.
        for(int i = 0; i < v.length; i++) v[i] = new Vertex();
        int index = 0;
        for(int j = 0; j < this.getSizeY(); j++)
        {
            for(int i = 0; i < this.getSizeX(); i++)
            {
                v[index].coord[Vertex.X] = i;
                v[index].coord[Vertex.Y] = j;
                v[index].coord[Vertex.Z] = tile[i][j].getVertexLevel(-1, -1);
                // With normals enabled, the tile's mean vector is scaled by the reciprocal of its
                // length to unit length.
                if(!nonormals)
                {
                    v[index].normal = tile[i][j].getMeanVector(-1, -1);
                    double lenght = 1/Math.sqrt(v[index].normal[0]*v[index].normal[0]+
                                                v[index].normal[1]*v[index].normal[1]+
                                                v[index].normal[2]*v[index].normal[2]);
                    v[index].normal[0]*=lenght;
                    v[index].normal[1]*=lenght;
                    v[index].normal[2]*=lenght;
                }
                else
                {
                    v[index].normal[0] = 0;
                    v[index].normal[1] = 0;
                    v[index].normal[2] = 0;
                }
                index++;
            }
            // Closing vertex of row j, at x = sizeX.
            v[index].coord[Vertex.X] = this.getSizeX();
            v[index].coord[Vertex.Y] = j;
            v[index].coord[Vertex.Z] = tile[this.getSizeX()-1][j].getVertexLevel(1, -1);
            if(!nonormals)
            {
                v[index].normal = tile[this.getSizeX()-1][j].getMeanVector(1, -1);
                double lenght = 1/Math.sqrt(v[index].normal[0]*v[index].normal[0]+
                                            v[index].normal[1]*v[index].normal[1]+
                                            v[index].normal[2]*v[index].normal[2]);
                v[index].normal[0]*=lenght;
                v[index].normal[1]*=lenght;
                v[index].normal[2]*=lenght;
            }
            else
            {
                v[index].normal[0] = 0;
                v[index].normal[1] = 0;
                v[index].normal[2] = 0;
            }
            index++;
        }
        // Bottom row at y = sizeY, taken from each bottom tile's lower-left corner.
        for(int i = 0; i < this.getSizeX(); i++)
        {
            v[index].coord[Vertex.X] = i;
            v[index].coord[Vertex.Y] = this.getSizeY();
            v[index].coord[Vertex.Z] = tile[i][this.getSizeY()-1].getVertexLevel(-1, 1);
            if(!nonormals)
            {
                v[index].normal = tile[i][this.getSizeY()-1].getMeanVector(-1, 1);
                double lenght = 1/Math.sqrt(v[index].normal[0]*v[index].normal[0]+
                                            v[index].normal[1]*v[index].normal[1]+
                                            v[index].normal[2]*v[index].normal[2]);
                v[index].normal[0]*=lenght;
                v[index].normal[1]*=lenght;
                v[index].normal[2]*=lenght;
            }
            else
            {
                v[index].normal[0] = 0;
                v[index].normal[1] = 0;
                v[index].normal[2] = 0;
            }
            index++;
        }
        // Final bottom-right corner, the last entry of the array.
        v[index].coord[Vertex.X] = this.getSizeX();
        v[index].coord[Vertex.Y] = this.getSizeY();
        v[index].coord[Vertex.Z] = tile[this.getSizeX()-1][this.getSizeY()-1].getVertexLevel(1, 1);
        if(!nonormals)
        {
            v[index].normal = tile[this.getSizeX()-1][this.getSizeY()-1].getMeanVector(1, 1);
            double lenght = 1/Math.sqrt(v[index].normal[0]*v[index].normal[0]+
                                        v[index].normal[1]*v[index].normal[1]+
                                        v[index].normal[2]*v[index].normal[2]);
            v[index].normal[0]*=lenght;
            v[index].normal[1]*=lenght;
            v[index].normal[2]*=lenght;
        }
        else
        {
            v[index].normal[0] = 0;
            v[index].normal[1] = 0;
            v[index].normal[2] = 0;
        }
        index++;
        System.out.println(index);
        return v;
    }

    /**
     * The rectangle is inclusive and the corners may come in any order; for example, (3,1) to
     * (1,2) selects x 1..3 and y 1..2, which is six tiles. There is no bounds check, so an index
     * outside the grid throws.
     */
    public void selectTiles(int x1, int y1, int x2, int y2, boolean select)
    {
        for(int j = Math.min(y1, y2); j <= Math.max(y1, y2); j++)
            for(int i = Math.min(x1, x2); i <= Math.max(x1, x2); i++)
                tile[i][j].select(select);
    }

    /**
     * Works in three separate passes. Every selected tile is raised and locked before any adapt
     * call, and unlocking happens only after all adapt calls have run, so each adapt sees the
     * whole selection already at its new level and locked.
     */
    public void raiseSelected(int levels)
    {
        for(int j = 0; j < this.getSizeY(); j++)
            for(int i = 0; i < this.getSizeX(); i++)
                if(tile[i][j].isSelected())
                {
                    tile[i][j].setLevel(tile[i][j].getLevel(false)+levels);
                    tile[i][j].lock(true);
                }
        for(int j = 0; j < this.getSizeY(); j++)
            for(int i = 0; i < this.getSizeX(); i++)
                if(tile[i][j].isSelected()) tile[i][j].adapt();
        for(int j = 0; j < this.getSizeY(); j++)
            for(int i = 0; i < this.getSizeX(); i++)
                if(tile[i][j].isSelected()) tile[i][j].lock(false);
        // A negative amount can push levels below 0; checkLevels shifts them back, and a repaint
        // happens only when the range changed.
        if(this.checkLevels()) this.repaint();
    }

    /**
     * Preferred size in pixels uses size per tile; for example, 64 tiles at 10 pixels each gives
     * 640.
     */
    public void setTileSize(int size)
    {
        this.setPreferredSize(new Dimension(sizeX*size, sizeY*size));
    }

    public void setChangingTriangles(boolean changing)
    {
        changingtriangles = changing;
    }

    public void setSelectionMode(boolean mode)
    {
        selectionmode = mode;
    }

    public void setFirstKlicked(Tile t)
    {
        firstklicked = t;
    }

    public Tile getFirstKlicked()
    {
        return firstklicked;
    }

    public boolean hasChangingTriangles()
    {
        return changingtriangles;
    }

    public boolean hasSelectionMode()
    {
        return selectionmode;
    }

    /**
     * Each row is {x, y, ...} and only the first two entries are used, so the three-column arrays
     * from the getter fit. This only sets flags and never clears existing ones.
     */
    public void setPlayerStartingPositions(int[][] pos)
    {
        for(int i = 0; i < pos.length; i++)
            tile[pos[i][0]][pos[i][1]].setPlayerStartingPoint(true);
    }

    public void setItemSeedPositions(int[][] pos)
    {
        for(int i = 0; i < pos.length; i++)
            tile[pos[i][0]][pos[i][1]].setItemSeedPoint(true);
    }

    /**
     * Counts first, then fills, so the array is sized exactly. Rows are {x, y, upper level} in
     * row-major order, with y in the outer loop.
     */
    public int[][] getPlayerStartingPositions()
    {
        int count = 0;
        for(int j = 0; j < this.getSizeY(); j++)
            for(int i = 0; i < this.getSizeX(); i++)
                if(tile[i][j].isPlayerStartingPoint())
                    count++;
        int[][] startpos = new int[count][3];
        count = 0;
        for(int j = 0; j < this.getSizeY(); j++)
            for(int i = 0; i < this.getSizeX(); i++)
                if(tile[i][j].isPlayerStartingPoint())
                {
                    startpos[count][0] = i;
                    startpos[count][1] = j;
                    startpos[count][2] = tile[i][j].getUpperLevel();
                    count++;
                }
        return startpos;
    }

    public int[][] getItemSeedPositions()
    {
        int count = 0;
        for(int j = 0; j < this.getSizeY(); j++)
            for(int i = 0; i < this.getSizeX(); i++)
                if(tile[i][j].isItemSeedPoint())
                    count++;
        int[][] itempos = new int[count][3];
        count = 0;
        for(int j = 0; j < this.getSizeY(); j++)
            for(int i = 0; i < this.getSizeX(); i++)
                if(tile[i][j].isItemSeedPoint())
                {
                    itempos[count][0] = i;
                    itempos[count][1] = j;
                    itempos[count][2] = tile[i][j].getUpperLevel();
                    count++;
                }
        return itempos;
    }

    /**
     * Gaps of 1 pixel between tiles draw the grid; replacing the layout keeps the current row and
     * column counts.
     */
    public void showGrid(boolean show)
    {
        if(show) this.setLayout(new GridLayout(this.getSizeY(), this.getSizeX(), 1, 1));
        else this.setLayout(new GridLayout(this.getSizeY(), this.getSizeX(), 0, 0));
        this.revalidate();
    }

    /**
     * The level item is found by its text because it may carry either label. It is relabelled from
     * the clicked tile's state so that it matches the toggle in mi_selectlevelActionPerformed. The
     * menu then opens at the click point relative to that tile.
     */
    public void showPopupMenu(MouseEvent evt)
    {
        for(int i = 0; i < pm_popupmenu.getComponentCount(); i++)
            if(pm_popupmenu.getComponent(i) instanceof JMenuItem)
                if(((JMenuItem)pm_popupmenu.getComponent(i)).getText().compareTo("select this level")==0||
                        ((JMenuItem)pm_popupmenu.getComponent(i)).getText().compareTo("deselect this level")==0)
                    if(((Tile)evt.getComponent()).isSelected())
                        ((JMenuItem)pm_popupmenu.getComponent(i)).setText("deselect this level");
                    else
                        ((JMenuItem)pm_popupmenu.getComponent(i)).setText("select this level");
        pm_popupmenu.show(evt.getComponent(), evt.getX(), evt.getY());
    }

    @Override
    public String toString()
    {
        // Output is a header, the vertex count, then one line per vertex in getVertices order.
        Vertex[] v = this.getVertices();
        String s = "TERRAIN VERTEX FILE\n\n";
        s += "vertices: "+v.length+"\n\n";
        s += "coordinates\tnormals";
        for(int i = 0; i < v.length; i++)
            s += "\n"+v[i].toString();
        return s;
    }

    /**
     * Fields are tagged by type as [i:], [f:] and [s:]. Positions get 0.5 added to reach tile
     * centres, so tile (3,5) is written as 3.5 and 5.5, and z is that tile's upper level.
     */
    public String getAttributeString(String terrainfilename)
    {
        String s = "MAP DEFINITION\n\n";
        s += "// terrain info\n";
        s += "tiles in x:\t[i:"+this.getSizeX()+"]\n";
        s += "tiles in y:\t[i:"+this.getSizeY()+"]\n";
        s += "terrainfile:\t[s:"+terrainfilename+"]\n\n\n";
        s += "// player starting positions\n\n";
        int[][] sp = this.getPlayerStartingPositions();
        s += "maxplayercount:\t[i:"+sp.length+"]\n\n";
        for(int i = 0; i < sp.length; i++)
        {
            s += "p"+i+"x:\t[f:"+(sp[i][0]+0.5)+"]\n";
            s += "p"+i+"y:\t[f:"+(sp[i][1]+0.5)+"]\n";
            s += "p"+i+"z:\t[f:"+sp[i][2]+"]\n";
        }
        s += "\n\n// weapon spam positions\n\n";
        sp = this.getItemSeedPositions();
        s += "itemspam:\t[i:"+sp.length+"]\n\n";
        for(int i = 0; i < sp.length; i++)
        {
            s += "i"+i+"x:\t[f:"+(sp[i][0]+0.5)+"]\n";
            s += "i"+i+"y:\t[f:"+(sp[i][1]+0.5)+"]\n";
            s += "i"+i+"z:\t[f:"+sp[i][2]+"]\n";
        }
        return s;
    }

    /**
     * Finds the highest upper level and the lowest lower level. If either differs from the cache,
     * it rebuilds the colour table for max-min+1 levels and shifts every tile down by min. For
     * example, min 2 and max 5 give 4 levels, tiles lowered by 2 and upperlevel 3. It returns true
     * only when it changed something.
     */
    public boolean checkLevels()
    {
        int max = -1, min = Integer.MAX_VALUE;
        for(int j = 0; j < this.getSizeY(); j++)
            for(int i = 0; i < this.getSizeX(); i++)
            {
                max = Math.max(max, tile[i][j].getUpperLevel());
                min = Math.min(min, tile[i][j].getLowerLevel());
            }
        if(upperlevel!=max||lowerlevel!=min)
        {
            this.setLevels(max-min+1);
            if(min!=0)
                for(int j = 0; j < this.getSizeY(); j++)
                    for(int i = 0; i < this.getSizeX(); i++)
                        tile[i][j].setLevel(tile[i][j].getLevel(false)-min);
            upperlevel = max-min;
            lowerlevel = 0;
            return true;
        }
        return false;
    }

    /**
     * removeAll drops the previous tile components before new ones are added, so the layout holds
     * only the current grid.
     */
    private void initTiles()
    {
        this.removeAll();
        for(int j = 0; j < this.getSizeY(); j++)
            for(int i = 0; i < this.getSizeX(); i++)
            {
                tile[i][j] = new Tile(i, j, this);
                add(tile[i][j]);
            }
        this.checkLevels();
    }

    /**
     * Grey ramp where level i gets (255*(i+1))/levels; with 4 levels the values are 63, 127, 191
     * and 255, so level 0 is never black.
     */
    private void setLevels(int levels)
    {
        this.levels = levels;
        levelcolor = new Color[levels];
        for(int i = 0; i < levels; i++)
        {
            int col = (255*(i+1))/levels;
            levelcolor[i] = new Color(col, col, col);
        }
    }

    /**
     * Menu components created in initComponents and shared by all tiles through getInvoker.
     */
    private JMenuItem mi_deselect;
    private JMenuItem mi_invertselection;
    private JMenuItem mi_itemseed;
    private JMenuItem mi_selectlevel;
    private JMenuItem mi_startpoint;
    private JPopupMenu pm_popupmenu;
    private JSeparator jSeparator1;
}
