import javax.swing.JFrame;

/**
 * Starts the program: a window with the drawing area under the File menu.
 */
public class BitmapViewer
{
  public static void main(String[] args) {
    DrawArea drawArea = new DrawArea();
    JFrame frame = new JFrame("Bitmap Viewer");

    frame.getContentPane().add(drawArea);
    frame.setJMenuBar(new BitmapMenuBar(drawArea));
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // DrawArea has no preferred size; this leaves room for the info page.
    frame.setSize(640, 480);
    frame.setVisible(true);
  }
}
