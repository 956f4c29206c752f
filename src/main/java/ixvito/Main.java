package ixvito;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import ixvito.gui.MainGUI;

/**
 * Starts the editor: one window holding a MainGUI.
 */
public class Main {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame();
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.add(new MainGUI());
                frame.pack();
                frame.setVisible(true);
            }
        });
    }

}
