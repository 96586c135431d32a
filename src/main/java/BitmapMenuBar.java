/*
 * Menu bar holding a single File menu bound to the given drawing area.
 */
import javax.swing.JMenu;
import javax.swing.JMenuBar;

public class BitmapMenuBar
  extends JMenuBar
{
  JMenu fileMenu;

  public BitmapMenuBar(DrawArea da) {
    add(fileMenu = new FileMenu(da));
  }
}
