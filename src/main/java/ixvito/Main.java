package ixvito;

/**
 * main is empty, so running this class opens no window.
 */
public class Main {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
    }

}
