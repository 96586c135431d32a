/*
 * File menu whose Read item loads an uncompressed 8- or 24-bit Windows bitmap and whose Exit item
 * ends the program. On Read, the listener reuses a chooser limited to .bmp files and reads the
 * 14-byte file header and the 40-byte info header as little-endian numbers. It rejects unsupported
 * or inconsistent files, reads the palette and the bottom-up, padded pixel rows into arrays, and
 * passes them with descriptive text to DrawArea.setImage. Every rejection and I/O error is
 * reported through DrawArea.setMessage instead.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;

class FileMenu
  extends JMenu
{
  /**
   * Both items share one listener, which tells them apart by these action commands.
   */
  public static final String READ_ITEM_CMD = "readFile";
  public static final String EXIT_ITEM_CMD = "exitProgram";

  JMenuItem readItem, exitItem;
  DrawArea drawArea;

  public FileMenu(DrawArea da) {
    super("File");
    drawArea = da;
    // Alt+F opens the menu; Ctrl+R (set below) triggers Read.
    setMnemonic(KeyEvent.VK_F);

    MenuActionListener mal = new MenuActionListener();

    readItem = new JMenuItem("Read", KeyEvent.VK_R);
    exitItem = new JMenuItem("Exit");

    readItem.setAccelerator(KeyStroke.getKeyStroke("control R"));
    readItem.setActionCommand(READ_ITEM_CMD);
    exitItem.setActionCommand(EXIT_ITEM_CMD);
    readItem.addActionListener(mal);
    exitItem.addActionListener(mal);

    add(readItem);
    add(exitItem);
  }

// ======================================================================

  class MenuActionListener
    implements ActionListener
  {
    /**
     * Created on the first Read and reused, so later dialogs keep the directory and filter.
     */
    JFileChooser fileChooser;

    /**
     * Each slot holds one file byte as 0..255, or -1 if the stream ended early.
     */
    int[] bitmapFileHeader = new int[14];
    int[] bitmapInfoHeader = new int[40];
    /**
     * Set only for 8-bit files; for a 24-bit file it keeps whatever an earlier read left, which
     * setImage ignores for that bit count.
     */
    int[] bitmapColorTable;
    int[] bitmapData;

    static final String NOT_BMP_FILE_ERROR_MSG =
      "File is not supported or corrupt. Choose a Windows Bitmap-File "
      + "(.bmp).";
    static final String WRONG_BIT_COUNT_ERROR_MSG =
      "Choose a 8 or 24 bit Windows Bitmap-File (.bmp).";
    static final String FILE_NOT_FOUND_ERROR_MSG =
      "The chosen file does not exist.";
    static final String IO_ERROR_MSG =
      "An IOException occured when reading the file.";

    public void actionPerformed(ActionEvent evt) {
      String command = evt.getActionCommand();

      if (command.equals(READ_ITEM_CMD)) {
	if (fileChooser == null) {
	  fileChooser = new JFileChooser(".\\");
	  fileChooser.setFileFilter(new FileFilter() {
	    // Directories are accepted so the user can navigate; the extension test ignores case.
	    public boolean accept(File f) {
	      String path = f.getAbsolutePath().toLowerCase();

	      if (f.isDirectory() || path.endsWith(".bmp")) {
		return true;
	      }
	      else {
		return false;
	      }
	    }

	    public String getDescription() {
	      return "Windows Bitmap (*.bmp)";
	    }
	  });
	  // Removes the "All Files" choice, leaving only the bitmap filter.
	  fileChooser.setAcceptAllFileFilterUsed(false);
	}

	// The dialog is centred on the window holding drawArea; cancelling leaves the current image as
	// it is.
	if (fileChooser.showOpenDialog(drawArea.getTopLevelAncestor()) ==
	    JFileChooser.APPROVE_OPTION) {
	  File f = fileChooser.getSelectedFile();
	  BufferedInputStream bmpStream = null;

	  try {
	    bmpStream = new BufferedInputStream(new FileInputStream(f));

	    // Read in the first 14 bytes
	    for (int i = 0; i < bitmapFileHeader.length; i++) {
	      // read returns -1 past the end, so a short file yields -1 entries instead of an
	      // exception and is caught by the checks below.
	      bitmapFileHeader[i] = bmpStream.read();
	    }

	    char firstByte  = (char)bitmapFileHeader[0];
	    char secondByte = (char)bitmapFileHeader[1];

	    // Every Windows bitmap begins with the characters B and M.
	    if (firstByte != 'B' || secondByte != 'M') {
	      drawArea.setMessage(NOT_BMP_FILE_ERROR_MSG);
	      return;
	    }

	    // Bytes 2 to 5 hold the declared file size; 54 is the 14-byte file header plus the 40-byte
	    // info header.
	    int bfSize = getValueOfBytes(bitmapFileHeader, 2, 5);
	    // Check if there is more in the file than just a header
	    if (bfSize <= 54) {
	      drawArea.setMessage(NOT_BMP_FILE_ERROR_MSG);
	      return;
	    }

	    // Bytes 10 to 13 give the offset from the file start to the pixel data.
	    int bfOffBits = getValueOfBytes(bitmapFileHeader, 10, 13);
	    // If the offset is smaller than 54, the color table 
	    // must have a negative length
	    if (bfOffBits < 54 || bfOffBits > f.length()) {
	      drawArea.setMessage(NOT_BMP_FILE_ERROR_MSG);
	      return;
	    }

	    // Read in next 40 bytes
	    for (int i = 0; i < bitmapInfoHeader.length; i++) {
	      bitmapInfoHeader[i] = bmpStream.read();
	    }

	    // Get values from bitmapInfoHeader
	    int biSize         = getValueOfBytes(bitmapInfoHeader,  0,  3);
	    // Offsets are relative to the info header, which starts at file byte 14.
	    int biWidth        = getValueOfBytes(bitmapInfoHeader,  4,  7);
	    int biHeight       = getValueOfBytes(bitmapInfoHeader,  8, 11);
	    int biPlanes       = getValueOfBytes(bitmapInfoHeader, 12, 13);
	    // Bits per pixel: 8 means one palette index per pixel, 24 means three colour bytes.
	    int biBitCount     = getValueOfBytes(bitmapInfoHeader, 14, 15);
	    
	    // Handle only 8 bit and 24 bit Windows Bitmap files
	    if (biBitCount != 8 && biBitCount != 24) {
	      drawArea.setMessage(WRONG_BIT_COUNT_ERROR_MSG);
	      return;
	    }

	    // Dimensions must be positive and the pixel data must fit
	    // into the file
	    if (biWidth <= 0 || biHeight <= 0
		|| (long)biWidth * biHeight * (biBitCount / 8) > f.length()) {
	      drawArea.setMessage(NOT_BMP_FILE_ERROR_MSG);
	      return;
	    }
	    // Zero marks uncompressed pixel data.
	    int biCompression  = getValueOfBytes(bitmapInfoHeader, 16, 19);
	    int biSizeImage    = getValueOfBytes(bitmapInfoHeader, 20, 23);
	    int biXPelsPerMeter= getValueOfBytes(bitmapInfoHeader, 24, 27);
	    int biYPelsPerMeter= getValueOfBytes(bitmapInfoHeader, 28, 31);
	    int biClrUsed      = getValueOfBytes(bitmapInfoHeader, 32, 35);
	    int biClrImportant = getValueOfBytes(bitmapInfoHeader, 36, 39);

	    // Support only uncompressed data
	    if (biCompression != 0) {
	      drawArea.setMessage(NOT_BMP_FILE_ERROR_MSG);
	      return;
	    }
	    // Skip what a longer info header holds beyond the 40 bytes read
	    bmpStream.skipNBytes(biSize - bitmapInfoHeader.length);

	    // Read in color table 
	    //(bfOffBits - 14 - biSize = size of color table)
	    if (biBitCount == 8) {
	      // Example: bfOffBits 1078 and biSize 40 leave 1024 bytes, which is 256 entries.
	      int colorTableLength = (bfOffBits - bitmapFileHeader.length - biSize);
	      // Each color table entry takes 4 bytes, at most 256 entries
	      if (colorTableLength < 0 || colorTableLength % 4 != 0
		  || colorTableLength / 4 > 256) {
		// Rejects palettes with a negative size, a partial entry or more entries than an 8-bit
		// index can address.
		drawArea.setMessage(NOT_BMP_FILE_ERROR_MSG);
		return;
	      }
	      // Entries take four bytes in the file but three ints here, so 1024 bytes become 768
	      // ints.
	      bitmapColorTable = 
		new int[colorTableLength-(colorTableLength/4)];

	      for (int i = 0; i < bitmapColorTable.length; i++) {
		// The file stores blue, green, red, then a reserved byte; writing to i+2, i and i-2 turns
		// each entry into red, green, blue. Example: file bytes 10, 20, 30 give [30, 20, 10].
		if (i % 3 == 0) {
		  bitmapColorTable[i+2] = bmpStream.read();
		}
		if (i % 3 == 1) {
		  bitmapColorTable[i]   = bmpStream.read();
		}
		if (i % 3 == 2) {
		  bitmapColorTable[i-2] = bmpStream.read();
		  // Drops the reserved fourth byte of the entry.
		  bmpStream.skip(1);
		}
	      }

	      // Read bitmap data. Support only uncompressed data in bottom-upward
	      // format (height > 0).
	      int jumpBytes = 4 - (biWidth % 4);

	      // Rows are padded to a multiple of four bytes: width 5 needs 3 padding bytes, while
	      // width 8 gives 4, which is reset to 0.
	      if (jumpBytes == 4) {
		jumpBytes = 0;
	      }
	      bitmapData = new int[biWidth * biHeight];

	      // The file stores the bottom row first, so rows fill the array from the last index
	      // upward to make it top-down.
	      for (int i = (biHeight - 1); i >= 0; i--) {
		for (int j = 0; j < biWidth; j++) {
		  bitmapData[i*biWidth+j] = bmpStream.read();
		}
		// Skip the padding bytes at the end of each row
		bmpStream.readNBytes(jumpBytes);
	      }
	    } 
	    else /* biBitCount == 24 */ {
	      // Three bytes per pixel: width 5 gives a 15-byte row and 1 padding byte.
	      int jumpBytes = 4 - ((biWidth*3) % 4);

	      if( jumpBytes == 4 ) {
		jumpBytes = 0;
	      }
	      bitmapData = new int[biWidth*3*biHeight];

	      for (int i = biHeight-1; i >= 0 ; i--) {
		for (int j = 0; j < biWidth*3; j++) {
		  // Same blue-green-red to red-green-blue swap as in the palette, within each pixel's
		  // three samples.
		  if (j % 3 == 0) {
		    bitmapData[i*(biWidth*3)+j+2] = bmpStream.read();
		  }
		  if (j % 3 == 1) {
		    bitmapData[i*(biWidth*3)+j]   = bmpStream.read();
		  }
		  if (j % 3 == 2) {
		    bitmapData[i*(biWidth*3)+j-2] = bmpStream.read();
		  }
		}
		bmpStream.readNBytes(jumpBytes);  // Read the padding Bytes
	      }
	    }

	    // Create info string for image.
	    String imgInfo[] = {
	      "BITMAPFILEHEADER:",
	      "-----------------",
	      "firstByte: " + firstByte,
	      "secondByte: " + secondByte,
	      "bfSize: " + bfSize + " bytes",
	      "bfOffBits: " + bfOffBits,
	      "",
	      "BITMAPINFOHEADER:",
	      "-----------------",
	      "biSize: " + biSize + " bytes",
	      "biWidth: " + biWidth + " pixel",
	      "biHeight: " + biHeight + " pixel",
	      "biPlanes: " + biPlanes,
	      "biBitCount: " + biBitCount + " bit color depth",
	      "biCompression: " + biCompression,
	      "biSizeImage: " + biSizeImage + " bytes (readed), " +
	      ((biBitCount == 8) ? (biWidth*biHeight + " bytes (calculated: " +
				    "biWidth*biHeight)")
		    : (biWidth*3*biHeight + " bytes (calculated: " +
		       "(biWidth*3)*biHeight)")
	       ),
	      "biXPelsPerMeter: " + biXPelsPerMeter 
	      + " pixels per meter, " 
	      + biXPelsPerMeter / 39.37007874015748 // inches per meter
	      + " dpi",
	      "biYPelsPerMeter: " + biYPelsPerMeter 
	      + " pixels per meter, "
	      + biYPelsPerMeter / 39.37007874015748 // inches per meter
	      + " dpi",
	      "biClrUsed: " + biClrUsed + " colors in palette",
	      "biClrImportant: " + biClrImportant,
	    };
	    // Hands the finished arrays and info lines to the drawing area, which switches to the info
	    // view.
	    drawArea.setImage(bitmapData, bitmapColorTable,
			      biBitCount, biWidth, biHeight,
			      imgInfo);
	  }
	  catch (FileNotFoundException e) {
	    // This catch must precede the IOException one because FileNotFoundException is a subclass;
	    // otherwise this catch would be unreachable and the code would not compile.
	    drawArea.setMessage(FILE_NOT_FOUND_ERROR_MSG);
	    return;
	  }
	  catch (IOException e) {
	    drawArea.setMessage(IO_ERROR_MSG);
	    return;
	  }
	  finally {
	    // Closes the file on every way out, error messages included
	    try {
	      // Still null if opening the file failed.
	      if (bmpStream != null) {
		bmpStream.close();
	      }
	    }
	    catch (IOException e) {
	      drawArea.setMessage(IO_ERROR_MSG);
	    }
	  }
	}
      }
      else if (command.equals(EXIT_ITEM_CMD)){
	System.exit(0);
      }
    }

// ======================================================================

    private int getValueOfBytes(int[] data, int first, int last) {
	
      // Combines data[first..last] little-endian, the lowest byte first. Example: {54, 4, 0, 0}
      // gives 54 + 4*256 = 1078. With four bytes, a top byte of 128 or more, or a -1 from an early
      // end of stream, makes the sum negative; for width, height, bfSize and bfOffBits the checks
      // above then reject the file.
      int value = 0;
      int power = 0;

      for (int i = first; i < last+1; i++) {
	value = value + data[i] * (int)Math.pow(2.0, power++ * 8);
      }

      return value;
    }

  }

}
