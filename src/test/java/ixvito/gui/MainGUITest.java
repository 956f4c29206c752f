/*
 * Drives a MainGUI, built the same way for every test, through its real Swing components. Tests
 * find the Terrain, tabs and buttons by walking the component tree depth-first, then feed
 * synthetic mouse events to tiles and click buttons and popup items. They check results through
 * tile levels, selection flags, level colours and pixels painted into an offscreen image. Private
 * MainGUI methods and the terrain's popup field are reached by reflection. JUnit creates a new
 * instance for each test method, so every test starts from a fresh 15 by 15 flat grid.
 */
package ixvito.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import ixvito.data.Vertex;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job of ../shared/jobs.md, through a MainGUI as Main builds it.
 */
class MainGUITest {

    private final MainGUI gui = new MainGUI();
    /**
     * Field initializers run in textual order, so the gui must be built before its Terrain is
     * searched for; find returns the first Terrain in depth-first order.
     */
    private final Terrain terrain = find(gui, Terrain.class);

    @Test
    void startShowsFlatGridAndTabs() {
        assertEquals(15, terrain.getSizeX());
        assertEquals(15, terrain.getSizeY());
        assertEquals(225, terrain.getComponentCount());
        // 300 pixels over 15 tiles gives 20 pixels per tile, the same size the pixel helper paints
        // at.
        assertEquals(new Dimension(300, 300), terrain.getPreferredSize());
        for (Component c : terrain.getComponents()) assertEquals(0, ((Tile) c).getUpperLevel());
        JTabbedPane tabs = find(gui, JTabbedPane.class);
        assertEquals("display", tabs.getTitleAt(0));
        assertEquals("file", tabs.getTitleAt(1));
        assertEquals("edit", tabs.getTitleAt(2));
    }

    @Test
    void sculptRaisesSinksAndAdaptsNeighbours() {
        // A plain press outside selection mode sculpts: it raises the pressed tile, and tile (6,6)
        // shares its upper-left corner with (5,5), so that corner rises to 1 while the far corner
        // stays 0.
        press(tile(5, 5), 0);
        assertEquals(1, tile(5, 5).getLowerLevel());
        assertEquals(1, tile(6, 6).getVertexLevel(-1, -1));
        assertEquals(0, tile(6, 6).getVertexLevel(1, 1));
        // Once a level 1 exists, level 0 is drawn darker, with red 127 instead of the 255 a flat
        // map uses.
        assertEquals(127, terrain.getLevelColor(0).getRed());
        // The press at (5,5) was never released, so entering another tile keeps sculpting there.
        enter(tile(9, 9), 0);
        assertEquals(1, tile(9, 9).getUpperLevel());
        release(tile(5, 5), 0);
        // After the release, entering a tile no longer changes it.
        enter(tile(11, 11), 0);
        assertEquals(0, tile(11, 11).getUpperLevel());
        // Alt turns the press into sinking, which brings both the tile and its raised neighbour
        // back to 0.
        press(tile(5, 5), InputEvent.ALT_DOWN_MASK);
        assertEquals(0, tile(5, 5).getUpperLevel());
        assertEquals(0, tile(6, 6).getUpperLevel());
    }

    @Test
    void gridToggleAddsAndRemovesGaps() {
        button("grid").doClick();
        assertEquals(1, ((GridLayout) terrain.getLayout()).getHgap());
        // The second click turns the gaps off again; checking vgap shows both directions are
        // reset.
        button("grid").doClick();
        assertEquals(0, ((GridLayout) terrain.getLayout()).getVgap());
    }

    @Test
    void tileSizeAppliesOnEnter() {
        JTextField field = find(gui, JTextField.class);
        field.setText("30");
        field.postActionEvent();
        // The tile size is applied only on the action event (Enter); 15 tiles times 30 gives 450.
        assertEquals(new Dimension(450, 450), terrain.getPreferredSize());
    }

    @Test
    void changingTrianglesSplitsAlongTheOtherDiagonal() {
        // A 2 by 1 tile map needs (2+1) by (1+1) = 6 vertices in rows of 3, so tile (0,0) has
        // corners 0, 1, 3 and 4 with heights 1, 0, 2, 0.
        float[] heights = {1, 0, 0, 2, 0, 0};
        Vertex[] v = new Vertex[heights.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = new Vertex();
            v[i].coord[Vertex.Z] = heights[i];
        }
        terrain.setVertices(v, 2, 1);
        button("changing triangles").doClick();
        assertTrue(terrain.hasChangingTriangles());
        // the lower left corner (level 2) stays bright, the upper right triangle (levels 0, 1) is darker
        assertTrue((pixel(tile(0, 0), 1, 18) >> 16) > 200);
        assertTrue((pixel(tile(0, 0), 18, 1) >> 16) < 180);
        // a flat tile has no x direction, so setDirY gives a straight side ramp
        tile(1, 0).setDirY(1);
        assertEquals(1, tile(1, 0).getVertexLevel(-1, 1));
        assertEquals(1, tile(1, 0).getVertexLevel(1, 1));
    }

    @Test
    void selectByPressDragAndAltRectangle() {
        assertFalse(button("raise").isEnabled());
        button("selectionmode").doClick();
        assertTrue(button("raise").isEnabled());
        press(tile(1, 1), 0);
        enter(tile(2, 1), 0);
        release(tile(1, 1), 0);
        assertTrue(tile(1, 1).isSelected() && tile(2, 1).isSelected());
        assertEquals(0, tile(1, 1).getUpperLevel());

        // Giving the terrain its preferred size and laying it out sets real tile bounds, which a
        // release far from the pressed tile needs in order to be mapped onto another tile.
        terrain.setSize(terrain.getPreferredSize());
        terrain.doLayout();
        press(tile(4, 4), InputEvent.ALT_DOWN_MASK);
        enter(tile(5, 4), InputEvent.ALT_DOWN_MASK);
        assertFalse(tile(5, 4).isSelected());
        // released over tile (6,5), given relative to the pressed tile (4,4)
        release(tile(4, 4), InputEvent.ALT_DOWN_MASK, 45, 25);
        assertTrue(tile(6, 5).isSelected());
        int selected = 0;
        for (Component c : terrain.getComponents()) if (((Tile) c).isSelected()) selected++;
        // 2 tiles from the drag plus 6 from the Alt rectangle.
        assertEquals(2 + 6, selected);
        // released outside the terrain: no rectangle, and the press ends
        press(tile(8, 8), InputEvent.ALT_DOWN_MASK);
        // 160 plus 500 lies past the 300 pixel terrain.
        release(tile(8, 8), InputEvent.ALT_DOWN_MASK, 500, 500);
        enter(tile(9, 8), 0);
        assertFalse(tile(9, 8).isSelected());
    }

    @Test
    void raiseAndSinkSelected() {
        button("selectionmode").doClick();
        press(tile(3, 3), 0);
        button("raise").doClick();
        assertEquals(1, tile(3, 3).getLowerLevel());
        assertEquals(1, tile(4, 3).getVertexLevel(-1, 1));
        assertEquals(0, tile(4, 3).getVertexLevel(1, 1));
        button("sink").doClick();
        assertEquals(0, tile(3, 3).getUpperLevel());
        assertEquals(0, tile(4, 3).getUpperLevel());
    }

    @Test
    void raisingOrSinkingAllTwiceKeepsEveryLevelColoured() {
        button("selectionmode").doClick();
        // With nothing selected, inverting selects all 225 tiles.
        menu(tile(0, 0), "invert selection");
        for (String name : new String[] {"raise", "raise", "sink", "sink"}) {
            button(name).doClick();
            // The checks run after every click, raises included, so any intermediate level or
            // colour other than 0 and red 255 fails.
            for (Component c : terrain.getComponents()) {
                assertEquals(0, ((Tile) c).getUpperLevel());
                assertEquals(255, terrain.getLevelColor(((Tile) c).getUpperLevel()).getRed());
            }
        }
    }

    @Test
    void tileMenuSelectsByLevelDeselectsAndInverts() {
        // Selection mode is off, so this press raises (7,7), and (8,8), which shares a corner with
        // it, leaves level 0 as well.
        press(tile(7, 7), 0);
        menu(tile(0, 0), "select this level");
        assertTrue(tile(0, 0).isSelected() && tile(14, 14).isSelected());
        assertFalse(tile(7, 7).isSelected() || tile(8, 8).isSelected());
        menu(tile(0, 0), "deselect");
        assertFalse(tile(0, 0).isSelected());
        menu(tile(0, 0), "invert selection");
        assertTrue(tile(0, 0).isSelected() && tile(7, 7).isSelected());
    }

    @Test
    void tileMenuTogglesMarkers() {
        menu(tile(2, 2), "player startposition");
        menu(tile(3, 3), "item seedpoint");
        assertEquals(0xffff00, pixel(tile(2, 2), 3, 3));
        assertEquals(0x00ff00, pixel(tile(3, 3), 1, 1));
        menu(tile(2, 2), "player startposition");
        assertFalse(tile(2, 2).isPlayerStartingPoint());
    }

    @Test
    void exportThenImportRestoresTerrainAndMarkers(@TempDir Path dir) throws Exception {
        press(tile(4, 2), 0);
        // 12 seed points along row 5 and 11 start positions along row 7, so an import has many
        // markers to place.
        for (int i = 0; i < 12; i++) menu(tile(i + 1, 5), "item seedpoint");
        for (int i = 0; i < 11; i++) menu(tile(13 - i, 7), "player startposition");
        File opt = dir.resolve("map.opt").toFile();
        call(gui, "createMapFiles", opt);
        // 15 by 15 tiles have 16 by 16 = 256 vertices.
        assertTrue(Files.readString(dir.resolve("map.vtc")).contains("vertices: 256"));

        MainGUI other = new MainGUI();
        call(other, "importMap", opt);
        Terrain imported = find(other, Terrain.class);
        // Tiles are compared by index in row-major order, so both terrains must have the same
        // size.
        for (int k = 0; k < 225; k++) {
            Tile before = (Tile) terrain.getComponent(k), after = (Tile) imported.getComponent(k);
            assertEquals(before.getVertexLevel(1, 1), after.getVertexLevel(1, 1));
            assertEquals(before.isItemSeedPoint(), after.isItemSeedPoint(), "seed on tile " + k);
            assertEquals(before.isPlayerStartingPoint(), after.isPlayerStartingPoint(), "start on tile " + k);
        }
        // call unwraps the reflective exception, so assertThrows sees the IOException from the
        // missing file.
        assertThrows(IOException.class, () -> call(other, "importMap", dir.resolve("none.opt").toFile()));
    }

    @Test
    void importImageTakesHeightsFromRedAndKeepsGrid() {
        button("grid").doClick();
        BufferedImage img = new BufferedImage(9, 6, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 6; y++)
            for (int x = 0; x < 9; x++) img.setRGB(x, y, (x * 10 + y) << 16 | 0xff);
        terrain.importHightImage(img);
        // One vertex per pixel: 9 by 6 pixels give 8 by 5 tiles.
        assertEquals(8, terrain.getSizeX());
        assertEquals(5, terrain.getSizeY());
        Tile t = (Tile) terrain.getComponent(2 * 8 + 3);
        // Index 2*8+3 is tile (3,2); its upper-left corner is pixel (3,2), red 32, and its
        // lower-right corner is pixel (4,3), red 43.
        assertEquals(32, t.getVertexLevel(-1, -1));
        assertEquals(43, t.getVertexLevel(1, 1));
        GridLayout layout = (GridLayout) terrain.getLayout();
        assertEquals(5, layout.getRows());
        assertEquals(8, layout.getColumns());
        // The gap set by the grid toggle before the import survives the new layout.
        assertEquals(1, layout.getHgap());
    }

    private Tile tile(int x, int y) {
        // Tiles are stored row by row, so the index is y times the row width plus x.
        return (Tile) terrain.getComponent(y * terrain.getSizeX() + x);
    }

    private AbstractButton button(String text) {
        return find(gui, AbstractButton.class, text);
    }

    private void menu(Tile invoker, String item) {
        try {
            // The popup is a private field of Terrain; setting its invoker to the tile tells the
            // menu action which tile it was opened on.
            Field f = Terrain.class.getDeclaredField("pm_popupmenu");
            f.setAccessible(true);
            JPopupMenu popup = (JPopupMenu) f.get(terrain);
            popup.setInvoker(invoker);
            find(popup, AbstractButton.class, item).doClick();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void press(Tile t, int modifiers) {
        // BUTTON1_DOWN_MASK is added so handlers see the left button held, as they would during a
        // real press.
        t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0, modifiers | InputEvent.BUTTON1_DOWN_MASK,
                5, 5, 1, false, MouseEvent.BUTTON1));
    }

    private static void enter(Tile t, int modifiers) {
        // Entered events carry no button; only the press state kept by the terrain decides whether
        // entering acts.
        t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_ENTERED, 0, modifiers, 5, 5, 0, false, MouseEvent.NOBUTTON));
    }

    private static void release(Tile t, int modifiers) {
        release(t, modifiers, 5, 5);
    }

    private static void release(Tile t, int modifiers, int x, int y) {
        // The default (5,5) lies inside a 20 pixel tile, so a plain release ends over the pressed
        // tile itself.
        t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_RELEASED, 0, modifiers, x, y, 1, false, MouseEvent.BUTTON1));
    }

    private static int pixel(Tile t, int x, int y) {
        // A fixed 20 by 20 size makes the pixel coordinates independent of the current layout; the
        // mask drops the alpha bits.
        t.setSize(20, 20);
        BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        t.paint(img.getGraphics());
        return img.getRGB(x, y) & 0xffffff;
    }

    private static Object call(MainGUI gui, String name, File f) throws Exception {
        Method m = MainGUI.class.getDeclaredMethod(name, File.class);
        m.setAccessible(true);
        try {
            // invoke wraps anything the method throws in InvocationTargetException; rethrowing the
            // cause lets tests see the real exception type.
            return m.invoke(gui, f);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    private static <T> T find(Container c, Class<T> type) {
        return find(c, type, null);
    }

    /**
     * Pre-order, depth-first search that returns the first match or null; a non-null text casts
     * the match to AbstractButton, so it applies only to button types.
     */
    private static <T> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)
                    && (text == null || text.equals(((AbstractButton) child).getText()))) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
