/*
 * Swing component that shows one decoded bitmap in a cycle of views chosen by mouse presses.
 * setImage builds a BufferedImage from the pixel samples and palette and sets click to 0;
 * setMessage shows a line of text and sets click to -1, which makes presses do nothing. Each press
 * moves click through 0..7 and wraps. paintComponent picks the view from click: header text, raw
 * image, several scaled or stretched layouts, and at 7 a Timer-driven animation.
 * AnimationPerformer draws each animation frame straight onto the component's Graphics every 200
 * ms, outside paintComponent.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import javax.swing.JComponent;
import javax.swing.Timer;

public class DrawArea
  extends JComponent
{
  // Image in which we’re going to draw
  BufferedImage image;
  // Image width
  int imgWidth;
  // Image height
  int imgHeight;

  int newImgWidth;
  int newImgHeight;

  //Component width
  int myWidth;
  // Component height;
  int myHeight;

  /**
   * Zero means not yet measured; the first paint sets it from the font size and uses it as an
   * approximate line height for text baselines.
   */
  int fontHeight = 0;
  /**
   * -1 means no image is loaded and presses are ignored; 0 to MAX_CLICKS selects the view drawn by
   * paintComponent.
   */
  int click = -1;
  final int MAX_CLICKS = 7;

  /**
   * Header lines listed in view 0; must be set before click becomes 0, which setImage does.
   */
  String[] imgInfo;
  String   message = "Open a .bmp file";

  AnimationPerformer animation = new AnimationPerformer();
  /**
   * Fires every 200 ms, calling animation.actionPerformed on the event thread until stopped.
   */
  Timer animationTimer = new Timer(200, animation);


  public DrawArea() {
    // Before layout this size may still be empty; the resize listener below replaces it once the
    // component has a real size.
    Dimension d = getSize();
    myWidth  = d.width;
    myHeight = d.height;

    // Keep the stored component size up to date
    addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
	Dimension size = getSize();
	myWidth  = size.width;
	myHeight = size.height;
      }
    });
    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
	// Without an image there is nothing to cycle through.
	if (click == -1) {
	  return;
	}

	// Wraps the last view back to the info view, so 7 goes to 0.
	if (click == MAX_CLICKS) {
	  click = 0;
	}
	else {
	  click++;
	}

	// Leaving the animation view stops the timer and rewinds it, so the next visit starts again
	// from full size.
	if ((click == 0) && (animationTimer.isRunning())){
	  animationTimer.stop();
	  animation.setStep(0);
	}

	repaint();
      }
    });
  }

  // ====================================================================


  public void paintComponent(Graphics g) {
    super.paintComponent(g);

    if (fontHeight == 0) {
      fontHeight = g.getFont().getSize();
    }

    switch (click) {
    case 0:
      g.setColor(Color.RED);
      g.drawString("Click on left mouse button!", 0, fontHeight);
      g.setColor(Color.BLACK);

      // Lines start at the third text row, each fontHeight+2 apart; with fontHeight 12 the first
      // line sits at y = 42 and the next at y = 56.
      for (int i = 0; i < imgInfo.length; i++) {
	g.drawString(imgInfo[i], 0, (i+3)*(fontHeight+2));
      }
      break;

    case 1:
      g.drawImage(image, 0, 0, this);

      g.setColor(Color.RED);
      g.drawString("Click on left mouse button!", 0, fontHeight);
      g.setColor(Color.BLACK);
      break;

    case 2:
      int newImgHeight;
      int newImgWidth;

      // Scale to fit the component while keeping the aspect ratio
      if ((double)myHeight/imgHeight < 
	  (double)myWidth/imgWidth) {
	newImgWidth  = (int)((double)myHeight/imgHeight * imgWidth);
	newImgHeight = myHeight;
      }
      else {
	newImgHeight = (int)((double)myWidth/imgWidth * imgHeight);
	newImgWidth  = myWidth;
      }
      
      g.drawImage(image,  myWidth/2 - newImgWidth/2,  myHeight/2 - newImgHeight/2, newImgWidth, newImgHeight, this);
      
      g.setColor(Color.RED);
      g.drawString("Change Window Size. Click on left mouse button!", 
		      0, fontHeight);
      g.setColor(Color.BLACK);
      break;
    case 3:
      // Full width, a fifth of the height, centred vertically; for a 300-pixel-high component the
      // strip starts at y = 120 and is 60 high.
      g.drawImage(image,0,  myHeight/2 - myHeight/10, myWidth, myHeight/5, this);
      g.setColor(Color.RED);
      g.drawString("Change Window Size. Click on left mouse button!", 
		      0, fontHeight);
      g.setColor(Color.BLACK);			
      break;
			
    case 4: 
      // Full height, a fifth of the width, centred horizontally.
      g.drawImage(image, myWidth/2 - myWidth/10, 0, myWidth/5, myHeight, this);
      g.setColor(Color.RED);
      g.drawString("Change Window Size. Click on left mouse button!", 
		      0, fontHeight);
      g.setColor(Color.BLACK);			

      break;
    case 5:
      g.drawImage(image, 0, 0, myWidth, myHeight, this);
      g.setColor(Color.RED);
      g.drawString("Change Window Size. Click on left mouse button!", 
		      0, fontHeight);
      g.setColor(Color.BLACK);		
      break;
    case 6:
      // Draws four times from the centre point, once with each sign combination of half-width and
      // half-height.
      g.drawImage(image, myWidth/2, myHeight/2, myWidth/2, myHeight/2, this);
      g.drawImage(image, myWidth/2, myHeight/2, myWidth/2, -myHeight/2, this);
      g.drawImage(image, myWidth/2, myHeight/2, -myWidth/2, myHeight/2, this);
      g.drawImage(image, myWidth/2, myHeight/2, -myWidth/2, -myHeight/2, this);
      g.setColor(Color.RED);
      g.drawString("Change Window Size. Click on left mouse button!", 
		      0, fontHeight);
      g.setColor(Color.BLACK);	
      break;
    case 7:
      // Any repaint while in view 7, such as one caused by a resize, stops the timer, rewinds it
      // and starts it again.
      if (animationTimer.isRunning()){
	animationTimer.stop();
	animation.setStep(0);
      }
      animationTimer.start();
      break;
    default:
      // Reached only with click at -1, showing the status or error text.
      g.setColor(Color.RED);
      g.drawString(message, 0, fontHeight);
      g.setColor(Color.BLACK);
    }
  }
  
// ====================================================================

  public void setImage(int[] imgData, int[] colors, int bitCount, 
		       int width, int height, String[] info) {
    // Replaces the image, its size and its info lines, then shows the info view; imgData must hold
    // width*height samples for 8 bits or width*height*3 for any other bit count.
    imgWidth  = width;
    imgHeight = height;
    imgInfo   = info;

    // With a bitCount of 8, colors holds r,g,b triples for the palette; anything else
    // is read as RGB with three samples per pixel in imgData.
    if (bitCount == 8) {
      // Three ints per palette entry, so 768 values give 256 entries.
      int numColors = colors.length / 3;
      byte[] r = new byte[numColors];
      byte[] g = new byte[numColors];
      byte[] b = new byte[numColors];

      for (int i = 0; i < numColors; i++) {
	r[i] = (byte) colors[i*3];
	g[i] = (byte) colors[i*3+1];
	b[i] = (byte) colors[i*3+2];
      }
      IndexColorModel icm = 
	new IndexColorModel(8, numColors, r, g, b);
      image = 
	new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, 
			  icm);
      // copy imgData to image array of image
      image.getRaster().setPixels(0, 0, width, height, imgData);
    }
    else /* bitCount == 24 */ {
      image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      // copy imgData to image array of image
      image.getRaster().setPixels(0, 0, width, height, imgData);
    }

    // The info view comes first for every newly loaded image.
    click = 0;

    repaint();
  }

//  =====================================================================

  public void setMessage(String text) {
    message = text;
    // Returning to -1 hides the image and ignores further presses until the next setImage.
    click = -1;

    repaint();
  }

  //  =====================================================================
  
  class AnimationPerformer
    implements ActionListener {

    
    /**
     * Per-step shrink amounts, a twentieth of the component width and height, recomputed on every
     * tick so a resize takes effect mid-animation.
     */
    int x; 
    int y; 
    int step = 0;
    Graphics g;

    public AnimationPerformer() {
    }


    /**
     * Each tick draws the image at the top-left, smaller by step twentieths. Example: width 400
     * gives x = 20, so step 0 draws 400 wide and step 19 draws 20 wide. Nothing clears the area
     * between frames. Once step passes 19, the hint is drawn, the timer stops and step is rewound.
     */
    public void  actionPerformed(ActionEvent e){

      x =  myWidth/20 ;
      y =  myHeight/20;

      g = getGraphics();
      g.drawImage(image, 0, 0, myWidth - step*x, myHeight - step*y, 
		  DrawArea.this);
      step++;

      if (step > 19){
	g.setColor(Color.RED);
	g.drawString("Change Window Size. Click on left mouse button!", 
			0, fontHeight);
	g.setColor(Color.BLACK);		
	animationTimer.stop();
	step=0;
      }
      // Releases the Graphics obtained from getGraphics on this tick.
      g.dispose();
    }

    /**
     * Lets DrawArea rewind the animation when it restarts or leaves view 7.
     */
    public void setStep(int n){
      step = n;
    }
  }
}
