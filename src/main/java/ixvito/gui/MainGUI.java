/*
 * Builds a Swing terrain editor panel with a scrollable Terrain view in the centre and a tabbed
 * toolbar below it for display options, file import and export, and height editing. Every button
 * and field listener forwards to a private handler, and each handler acts on the shared
 * pn_terrain. Export writes an .opt attribute file and then a sibling .vtc vertex file. Import
 * reads an .opt file, loads the .vtc file it names, and then applies player and item positions.
 * After each import the tile size from the text field is applied again so the scroll pane resizes.
 */
package ixvito.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import ixvito.data.Vertex;

public class MainGUI extends JPanel{

    /**
     * Stays null until an export reaches the end of its try block. After that, both import
     * choosers open in this folder; the export chooser does not use it.
     */
    File currentDir;

    /** Creates new form MainGUI */
    public MainGUI() {
        initComponents();
        // Must run after initComponents, which creates both pn_terrain and tf_tilesize. With the
        // default text "20" the terrain starts with a tile size of 20.
        this.pn_terrain.setTileSize(Integer.parseInt(this.tf_tilesize.getText()));

        // A new toggle button is unselected, so raise and sink start disabled.
        // tb_selectionmodeActionPerformed keeps them in step afterwards.
        bt_raise.setEnabled(this.tb_selectionmode.isSelected());
        bt_sink.setEnabled(this.tb_selectionmode.isSelected());
    }


    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        mb_main = new JMenuBar();
        mn_file = new JMenu();
        mi_export = new JMenuItem();
        jScrollPane1 = new JScrollPane();
        pn_scrollpane = new JPanel();
        pn_terrain = new Terrain(15,15);
        jTabbedPane1 = new JTabbedPane();
        pn_display = new JPanel();
        tb_grid = new JToggleButton();
        tb_trianglemode = new JToggleButton();
        jSeparator1 = new JSeparator();
        jLabel1 = new JLabel();
        tf_tilesize = new JTextField();
        pn_file = new JPanel();
        bt_export = new JButton();
        bt_import = new JButton();
        bt_importimage = new JButton();
        pn_edit = new JPanel();
        tb_selectionmode = new JToggleButton();
        bt_raise = new JButton();
        bt_sink = new JButton();

        mn_file.setText("Menu");
        mi_export.setText("Item");
        mn_file.add(mi_export);

        mb_main.add(mn_file);

        setLayout(new BorderLayout());

        // FlowLayout lays out components at their preferred size, so the terrain keeps its own
        // size at the top left instead of being stretched to fit the viewport.
        pn_scrollpane.setLayout(new FlowLayout(FlowLayout.LEFT));

        pn_scrollpane.add(pn_terrain);

        jScrollPane1.setViewportView(pn_scrollpane);

        add(jScrollPane1, BorderLayout.CENTER);

        tb_grid.setText("grid");
        tb_grid.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                tb_gridActionPerformed(evt);
            }
        });

        pn_display.add(tb_grid);

        tb_trianglemode.setText("changing triangles");
        tb_trianglemode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                tb_trianglemodeActionPerformed(evt);
            }
        });

        pn_display.add(tb_trianglemode);

        jSeparator1.setOrientation(SwingConstants.VERTICAL);
        jSeparator1.setPreferredSize(new Dimension(2, 20));
        pn_display.add(jSeparator1);

        jLabel1.setText("Tilesize: ");
        pn_display.add(jLabel1);

        // The constructor parses this text, so it must be a whole number.
        tf_tilesize.setText("20");
        // A JTextField fires its action on Enter, so a new tile size takes effect only when Enter
        // is pressed.
        tf_tilesize.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                tf_tilesizeActionPerformed(evt);
            }
        });

        pn_display.add(tf_tilesize);

        jTabbedPane1.addTab("display", pn_display);

        bt_export.setText("export");
        bt_export.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                bt_exportActionPerformed(evt);
            }
        });

        pn_file.add(bt_export);

        bt_import.setText("import");
        bt_import.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                bt_importActionPerformed(evt);
            }
        });

        pn_file.add(bt_import);

        bt_importimage.setText("import image");
        bt_importimage.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                bt_importimageActionPerformed(evt);
            }
        });

        pn_file.add(bt_importimage);

        jTabbedPane1.addTab("file", pn_file);

        tb_selectionmode.setText("selectionmode");
        tb_selectionmode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                tb_selectionmodeActionPerformed(evt);
            }
        });

        pn_edit.add(tb_selectionmode);

        bt_raise.setText("raise");
        bt_raise.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                bt_raiseActionPerformed(evt);
            }
        });

        pn_edit.add(bt_raise);

        bt_sink.setText("sink");
        bt_sink.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                bt_sinkActionPerformed(evt);
            }
        });

        pn_edit.add(bt_sink);

        jTabbedPane1.addTab("edit", pn_edit);

        add(jTabbedPane1, BorderLayout.SOUTH);

    }

    /**
     * Reads the chosen file with ImageIO, passes the image to the terrain, and then reuses the
     * tile-size handler to revalidate the view. A read error is shown in a dialog and leaves the
     * terrain unchanged.
     */
    private void bt_importimageActionPerformed(ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Import image");
        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        if(currentDir != null) chooser.setCurrentDirectory(currentDir);
        int returnVal = chooser.showOpenDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            try{
                BufferedImage img = ImageIO.read(chooser.getSelectedFile());
                this.pn_terrain.importHightImage(img);
                this.tf_tilesizeActionPerformed(evt);
            }catch(IOException e){
                JOptionPane.showMessageDialog(this, e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
}

    private void bt_sinkActionPerformed(ActionEvent evt) {
        // Sink and raise share one call and differ only in the sign passed: -1 here, +1 for raise.
        this.pn_terrain.raiseSelected(-1);
    }

    private void bt_raiseActionPerformed(ActionEvent evt) {
        this.pn_terrain.raiseSelected(1);
    }

    private void tb_selectionmodeActionPerformed(ActionEvent evt) {
        // All three calls read the same isSelected state, so the buttons and the terrain's
        // selection mode cannot drift apart.
        this.bt_raise.setEnabled(this.tb_selectionmode.isSelected());
        this.bt_sink.setEnabled(this.tb_selectionmode.isSelected());
        this.pn_terrain.setSelectionMode(this.tb_selectionmode.isSelected());
    }

    private void tf_tilesizeActionPerformed(ActionEvent evt) {
            // Integer.parseInt throws NumberFormatException for text that is not a whole number.
            // revalidate makes the scroll pane query the terrain's size again.
            this.pn_terrain.setTileSize(Integer.parseInt(this.tf_tilesize.getText()));
            this.pn_terrain.revalidate();
    }

    private void bt_importActionPerformed(ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Import vertices");
        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        if(currentDir != null) chooser.setCurrentDirectory(currentDir);
        int returnVal = chooser.showOpenDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            try{
                this.importMap(chooser.getSelectedFile());
                this.tf_tilesizeActionPerformed(evt);
            }catch(IOException e){
                JOptionPane.showMessageDialog(this, e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
}

    private void tb_trianglemodeActionPerformed(ActionEvent evt) {
        // Repaints straight away so the new triangle setting shows without waiting for another
        // event.
        this.pn_terrain.setChangingTriangles(this.tb_trianglemode.isSelected());
        this.pn_terrain.repaint();
    }

    private void tb_gridActionPerformed(ActionEvent evt) {
        this.pn_terrain.showGrid(this.tb_grid.isSelected());
    }

    private void bt_exportActionPerformed(ActionEvent evt) {

        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Export vertices");
        chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        chooser.setApproveButtonText("Export");

        int returnVal = chooser.showSaveDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            try{

                File f = chooser.getSelectedFile();

                // If the name has no dot, lastIndexOf gives -1, the substring starts at 0 and the
                // whole name counts as the ending. So "map" becomes "map.opt", "map.txt" becomes
                // "map.txt.opt", and "map.OPT" is kept because the comparison ignores case.
                String ending = f.getName().substring(f.getName().lastIndexOf(".")+1, f.getName().length());

                if(ending.compareToIgnoreCase("opt") != 0){
                    f = new File(f.getParentFile(), f.getName()+".opt");
                }

                // createNewFile returns false when the file already exists, which triggers the
                // overwrite prompt. If the user answers No, nothing is written.
                if(f.createNewFile()){
                    this.createMapFiles(f);               
                }else{
                    int option = JOptionPane.showConfirmDialog(this, "File "+f.getName()+" already exists!\nOverride this and releated files?", "Override file?", JOptionPane.YES_NO_OPTION);

                    if(option == JOptionPane.YES_OPTION){
                        f.delete();
                        f.createNewFile();
                        this.createMapFiles(f);
                    }
                }
                // Runs whether or not a file was written, so declining the overwrite still moves
                // currentDir.
                currentDir = f.getParentFile();
            }catch(IOException e){
                JOptionPane.showMessageDialog(this, e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Writes the terrain's whole toString text as the vertex file. The finally block closes the
     * writer even when write throws.
     */
    private void exportVertices(File f) throws IOException{
        Writer output = null;
        try {

            //use buffering
            //FileWriter always assumes default encoding is OK!
            output = new BufferedWriter( new FileWriter(f) );
            output.write(pn_terrain.toString());
        } finally {
            //flush and close both "output" and its underlying FileWriter
            if (output != null) output.close();
        }
    }

    /**
     * Writes the attribute text into f and then writes the vertices into a companion file in the
     * same folder. FileWriter truncates an existing .vtc file without asking.
     */
    private void createMapFiles(File f) throws IOException{
        Writer output = null;
        String vtcfilename;
        try {
            //use buffering
            //FileWriter always assumes default encoding is OK!
            output = new BufferedWriter( new FileWriter(f) );

            // Cuts the name at its last dot and appends .vtc, so "level.opt" becomes "level.vtc".
            // Only the bare name goes into the attribute text, and importMap resolves it against
            // the .opt file's own folder.
            vtcfilename = f.getName().substring(0, f.getName().lastIndexOf("."));
            vtcfilename = vtcfilename+".vtc";

            output.write(pn_terrain.getAttributeString(vtcfilename));
        } finally {
            //flush and close both "output" and its underlying FileWriter
            if (output != null) output.close();
        }

        f = new File(f.getParentFile(), vtcfilename);
        f.createNewFile();
        this.exportVertices(f);
    }


    /**
     * Parses the .opt file line by line. Each value is the text between a type tag such as "[i:"
     * or "[f:" and the first ']', so "tiles in x: [i:32]" sets x to 32. Order in the file matters.
     * The tile counts must come before the terrainfile line because vertices load as soon as that
     * line is read. maxplayercount and itemspam must come before their entries because they
     * replace the 1x1 arrays.
     */
    private void importMap(File aFile) throws FileNotFoundException, IOException{
        BufferedReader input = null;

        input = new BufferedReader( new FileReader(aFile) );
        String line = null;

        int x = 0;
        int y = 0;
        int pc = 0;
        int[][] ppos = {{0}};
        int ic = 0;
        int[][] ipos = {{0}};

        String terrainfile = null;

        while (( line = input.readLine()) != null){

            // Lines without a colon, such as blank or header lines, are skipped.
            if(line.indexOf(':')==-1) continue;

            // The option name is everything before the first colon and is matched exactly and
            // case-sensitively, so spacing before the colon matters.
            String option = line.substring(0, line.indexOf(':'));

            if(option.compareTo("tiles in x")==0){

                x = Integer.parseInt(line.substring(line.indexOf("[i:")+3, line.indexOf(']')));
                System.out.println(x);
                continue;
            }

            if(option.compareTo("tiles in y")==0){

                y = Integer.parseInt(line.substring(line.indexOf("[i:")+3, line.indexOf(']')));
                System.out.println(y);
                continue;
            }

            if(option.compareTo("terrainfile")==0){

                // Keeps the text after the later of the last '/' or the last ':' up to the first
                // ']'. A line ending in ":dir/level.vtc]" yields "level.vtc", which is then joined
                // to the .opt file's folder, so any stored directory is dropped.
                terrainfile = line.substring(Math.max(line.lastIndexOf('/')+1, line.lastIndexOf(':')+1), line.indexOf(']'));
                terrainfile = aFile.getParent()+File.separator+terrainfile;
                System.out.println(terrainfile);
                this.importVertices(new File(terrainfile), x, y);
                continue;
            }

            // Allocates three slots per player for x, y and z. A later p entry whose index is pc
            // or higher throws ArrayIndexOutOfBoundsException.
            if(option.compareTo("maxplayercount")==0){
                pc = Integer.parseInt(line.substring(line.indexOf("[i:")+3, line.indexOf(']')));
                ppos = new int[pc][3];
                continue;
            }

            if(option.compareTo("itemspam")==0){

                ic = Integer.parseInt(line.substring(line.indexOf("[i:")+3, line.indexOf(']')));
                ipos = new int[ic][3];
                continue;
            }

            // The exact-name checks above run first, so "itemspam" is never treated as an item
            // entry here, even though it starts with 'i'.
            if(option.indexOf('p')==0){

                // The index is the number between the prefix and the last letter, so p12x is start
                // point 12. Until a maxplayercount line is seen, ppos is 1x1 and only p0x fits.
                int nr = Integer.parseInt(option.substring(1, option.length()-1));
                int coord = 0;
                // Any last letter other than y or z leaves coord at 0, the x slot.
                if(option.charAt(option.length()-1) == 'x'){
                    coord = 0;
                }else if(option.charAt(option.length()-1) == 'y'){
                    coord = 1;
                }else if(option.charAt(option.length()-1) == 'z'){
                    coord = 2;
                }
                // Subtracts 0.5 and casts, which truncates toward zero. So 3.5 gives 3, 3.2 gives
                // 2 (from 2.7), and 0.2 gives 0 (from -0.3).
                ppos[nr][coord] = (int)((Float.parseFloat(line.substring(line.indexOf("[f:")+3, line.indexOf(']'))))-0.5);
                continue;
            }

            // Item entries follow the same index-and-axis scheme as player entries, and they use
            // the itemspam size in the same way.
            if(option.indexOf('i')==0){

                int nr = Integer.parseInt(option.substring(1, option.length()-1));
                int coord = 0;
                if(option.charAt(option.length()-1) == 'x'){
                    coord = 0;
                }else if(option.charAt(option.length()-1) == 'y'){
                    coord = 1;
                }else if(option.charAt(option.length()-1) == 'z'){
                    coord = 2;
                }
                ipos[nr][coord] = (int)((Float.parseFloat(line.substring(line.indexOf("[f:")+3, line.indexOf(']'))))-0.5);
                continue;
            }
        }
        // Positions are applied only after the whole file is read, so they are set after the
        // vertices loaded by the terrainfile line.
        input.close();

        pn_terrain.setPlayerStartingPositions(ppos);
        pn_terrain.setItemSeedPositions(ipos);
    }

    /**
     * Skips three header lines and allocates one vertex per grid corner, (x+1)*(y+1), so 15 by 15
     * tiles give 256. It then skips two more lines and parses one vertex per remaining line. Only
     * the coordinates are read; normals and texture coordinates stay 0.
     */
    private void importVertices(File aFile, int x, int y) throws FileNotFoundException, IOException{
        BufferedReader input = null;

        input = new BufferedReader( new FileReader(aFile) );
        String line = null;

        //skip the header lines
        line = input.readLine();
        line = input.readLine();
        line = input.readLine();

        Vertex[] v = new Vertex[(x+1)*(y+1)];
        // These two lines are discarded as well; vertex data starts on the sixth line.
        line = input.readLine();
        line = input.readLine();
        int i = 0;
        while (( line = input.readLine()) != null){

            v[i] = new Vertex();

            //read coordinate
            int cursor = line.indexOf("[")+1;
            // The x value ends at the first space in the whole line, so no space may come before
            // the bracket. "[1.0 2.5 3.0]" gives 1.0, 2.5 and 3.0, which is the coordinate layout
            // Vertex.toString writes.
            v[i].coord[Vertex.X] = Float.parseFloat(
                    line.substring(cursor,line.indexOf(" "))
                    );
            cursor = line.indexOf(" ")+1;
            v[i].coord[Vertex.Y] = Float.parseFloat(
                    line.substring(cursor,line.indexOf(" ", cursor))
                    );
            cursor = line.indexOf(" ", cursor)+1;
            v[i].coord[Vertex.Z] = Float.parseFloat(
                    line.substring(cursor,line.indexOf("]", cursor))
                    );

            // If the file has more vertex lines than (x+1)*(y+1), v[i] goes past the end and
            // throws ArrayIndexOutOfBoundsException. If it has fewer, the trailing entries stay
            // null.
            i++;
        }
        if (input != null) input.close();

        // Passes the tile counts from the .opt file along with the vertices so the terrain can
        // size its grid.
        pn_terrain.setVertices(v, x, y);
    }

    private JButton bt_export;
    private JButton bt_import;
    private JButton bt_importimage;
    private JButton bt_raise;
    private JButton bt_sink;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JSeparator jSeparator1;
    private JTabbedPane jTabbedPane1;
    private JMenuBar mb_main;
    private JMenuItem mi_export;
    private JMenu mn_file;
    private JPanel pn_display;
    private JPanel pn_edit;
    private JPanel pn_file;
    private JPanel pn_scrollpane;
    private Terrain pn_terrain;
    private JToggleButton tb_grid;
    private JToggleButton tb_selectionmode;
    private JToggleButton tb_trianglemode;
    private JTextField tf_tilesize;

}
