import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives a BitmapMenuBar over a DrawArea headless; only the file chooser's dialog is replaced.
 */
public class BitmapViewerTest
{
  static final int BLUE = 0xFF0000FF, GREEN = 0xFF00FF00, YELLOW = 0xFFFFFF00,
    ORANGE = 0xFFFF8000, GREY = 0xFF808080, BLACK = 0xFF000000;
  // Top-left, top-right, bottom-left and bottom-right quadrant of every test bitmap
  static final int[] QUADRANTS = {BLUE, GREEN, YELLOW, ORANGE};

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  BufferedImage screen;
  int frames;
  DrawArea area = new DrawArea() {
    // The animation draws through getGraphics(), which has no screen headless.
    public Graphics getGraphics() {
      frames++;
      screen = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
      return screen.getGraphics();
    }
  };
  BitmapMenuBar bar = new BitmapMenuBar(area);

  /**
   * A bitmap of the four quadrant colours: 14-byte file header, 40-byte info header, the
   * palette, then bottom-up rows padded to 4 bytes. With 8 bits, pixel i uses palette entry i+1.
   */
  static byte[] bitmap(int bits, int width, int height, int... palette) {
    int row = (width * bits / 8 + 3) / 4 * 4;
    int offset = 54 + 4 * palette.length;
    ByteBuffer b = ByteBuffer.allocate(offset + row * height).order(ByteOrder.LITTLE_ENDIAN);

    b.put((byte) 'B').put((byte) 'M').putInt(b.capacity()).putInt(0).putInt(offset);
    b.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) bits)
      .putInt(0).putInt(row * height).putInt(2835).putInt(2835).putInt(palette.length).putInt(0);
    for (int c : palette) {
      b.put((byte) c).put((byte) (c >> 8)).put((byte) (c >> 16)).put((byte) 0);
    }
    for (int y = height - 1; y >= 0; y--) {
      int start = b.position();
      for (int x = 0; x < width; x++) {
	int q = (y < height / 2 ? 0 : 2) + (x < width / 2 ? 0 : 1);
	int c = QUADRANTS[q];
	if (bits == 8) {
	  b.put((byte) (q + 1));
	}
	else {
	  b.put((byte) c).put((byte) (c >> 8)).put((byte) (c >> 16));
	}
      }
      b.position(start + row);
    }
    return b.array();
  }

  /**
   * The same bitmap with a 124-byte info header, as many editors write: 84 zero bytes follow the
   * first 40, and the sizes and offset grow by 84.
   */
  static byte[] longHeader(byte[] bmp) {
    ByteBuffer b = ByteBuffer.allocate(bmp.length + 84).order(ByteOrder.LITTLE_ENDIAN);
    b.put(bmp, 0, 54).position(138);
    b.put(bmp, 54, bmp.length - 54);
    b.putInt(2, b.capacity()).putInt(10, b.getInt(10) + 84).putInt(14, 124);
    return b.array();
  }

  File file(byte[] data) throws Exception {
    File f = tmp.newFile();
    Files.write(f.toPath(), data);
    return f;
  }

  void read(File f) {
    FileMenu menu = (FileMenu) bar.fileMenu;
    ((FileMenu.MenuActionListener) menu.readItem.getActionListeners()[0]).fileChooser =
      new JFileChooser() {
	public int showOpenDialog(Component parent) {
	  setSelectedFile(f);
	  return APPROVE_OPTION;
	}
      };
    menu.readItem.doClick();
  }

  void click() {
    area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, false,
				      MouseEvent.BUTTON1));
  }

  void size(int width, int height) throws Exception {
    area.setSize(width, height);
    // Lets the queued resize event reach DrawArea's listener.
    SwingUtilities.invokeAndWait(() -> { });
  }

  BufferedImage paint() {
    BufferedImage canvas =
      new BufferedImage(area.getWidth(), area.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics g = canvas.getGraphics();
    area.paint(g);
    g.dispose();
    return canvas;
  }

  static void assertQuadrants(BufferedImage img) {
    int w = img.getWidth() - 1, h = img.getHeight() - 1;
    assertArrayEquals(QUADRANTS, new int[] {img.getRGB(0, 0), img.getRGB(w, 0),
					     img.getRGB(0, h), img.getRGB(w, h)});
  }

  @Test
  public void readsA24BitBitmapWithItsInfoPage() throws Exception {
    read(file(bitmap(24, 30, 20)));
    assertEquals(0, area.click);
    assertEquals("biWidth: 30 pixel", area.imgInfo[10]);
    assertEquals("biHeight: 20 pixel", area.imgInfo[11]);
    assertEquals("biBitCount: 24 bit color depth", area.imgInfo[13]);
    assertEquals(30, area.image.getWidth());
    assertEquals(20, area.image.getHeight());
    assertQuadrants(area.image);
  }

  @Test
  public void readsAn8BitBitmapThroughItsPalette() throws Exception {
    // Rows 5 wide take 3 padding bytes; with 5 palette entries and 1100 rows, the stream's
    // 8192-byte buffer ends inside one row's padding.
    byte[] bmp = bitmap(8, 5, 1100, GREY, BLUE, GREEN, YELLOW, ORANGE);
    read(file(bmp));
    assertEquals(BufferedImage.TYPE_BYTE_INDEXED, area.image.getType());
    assertQuadrants(area.image);
    // The palette and the pixels follow a longer info header.
    read(file(longHeader(bmp)));
    assertEquals("biSize: 124 bytes", area.imgInfo[9]);
    assertQuadrants(area.image);
  }

  @Test
  public void readErrorsShowAMessageAndClicksDoNothing() throws Exception {
    byte[] good = bitmap(24, 30, 20);
    byte[] notBitmap = good.clone();
    notBitmap[0] = 'X';
    byte[] bits16 = good.clone();
    bits16[28] = 16;
    Object[][] cases = {
      {file(notBitmap), FileMenu.MenuActionListener.NOT_BMP_FILE_ERROR_MSG},
      {file(bits16), FileMenu.MenuActionListener.WRONG_BIT_COUNT_ERROR_MSG},
      {new File(tmp.getRoot(), "missing.bmp"), FileMenu.MenuActionListener.FILE_NOT_FOUND_ERROR_MSG},
    };

    for (Object[] c : cases) {
      read(file(good));
      read((File) c[0]);
      assertEquals(c[1], area.message);
      click();
      assertEquals(-1, area.click);
    }
  }

  @Test
  public void clicksGoThroughTheViewsAndBack() throws Exception {
    read(file(bitmap(24, 30, 20)));
    size(300, 100);
    // For views 1 to 6: x, y and the colour painted there
    int[][][] views = {
      {{5, 18, YELLOW}, {25, 18, ORANGE}, {35, 18, BLACK}, {25, 22, BLACK}},
      {{70, 50, BLACK}, {80, 60, YELLOW}, {220, 60, ORANGE}, {230, 50, BLACK}},
      {{10, 30, BLACK}, {10, 45, BLUE}, {290, 55, ORANGE}, {10, 65, BLACK}},
      {{110, 50, BLACK}, {125, 30, BLUE}, {175, 90, ORANGE}, {185, 50, BLACK}},
      {{5, 95, YELLOW}, {295, 95, ORANGE}, {295, 30, GREEN}},
      {{145, 45, BLUE}, {155, 45, BLUE}, {145, 55, BLUE}, {155, 55, BLUE},
       {5, 20, ORANGE}, {295, 20, ORANGE}, {5, 95, ORANGE}, {295, 95, ORANGE}},
    };

    for (int v = 1; v <= 6; v++) {
      click();
      BufferedImage canvas = paint();
      for (int[] p : views[v - 1]) {
	assertEquals("view " + v + " at " + p[0] + "," + p[1], p[2], canvas.getRGB(p[0], p[1]));
      }
    }
    click();
    assertEquals(7, area.click);
    click();
    assertEquals(0, area.click);
  }

  @Test
  public void viewSevenDrawsTwentyShrinkingFramesThenStops() throws Exception {
    read(file(bitmap(24, 30, 20)));
    size(800, 800);
    // On the event thread, so the timer's own ticks wait until the test is done.
    SwingUtilities.invokeAndWait(() -> {
      for (int v = 1; v <= 7; v++) {
	click();
      }
      paint();
      assertEquals(200, area.animationTimer.getDelay());
      for (int k = 0; k < 20; k++) {
	assertTrue(area.animationTimer.isRunning());
	area.animation.actionPerformed(null);
	// Frame k is 800 - 40k square at 0,0
	int s = 800 - 40 * k;
	assertEquals(ORANGE, screen.getRGB(s - 1, s - 1));
	if (k > 0) {
	  assertEquals(BLACK, screen.getRGB(s, s));
	}
      }
      assertEquals(20, frames);
      assertFalse(area.animationTimer.isRunning());
      assertEquals(0, area.animation.step);

      paint();
      area.animation.actionPerformed(null);
      click();
      assertFalse(area.animationTimer.isRunning());
      assertEquals(0, area.animation.step);
    });
  }
}
