import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *  SplashScreen class displays the splash image on start-up.
 */

class SplashScreen extends Dialog {

  private final int WIDTH = 310;
  private final int HEIGHT = 200;
  
  // Constructor
  SplashScreen(String s_ProductName, Image i_Image, Frame parent)
  {
    super(parent, s_ProductName+" Installation");
    Dimension d = getToolkit().getScreenSize();
    // Centres the 310 by 200 window. On a 1280 by 1024 screen the corner is at (485, 412).
    Point p = new Point((int) (d.getWidth()/2-WIDTH/2.0), 
                        (int) (d.getHeight()/2-HEIGHT/2.0));

    this.setResizable(false);
    Label l_Label = new Label("");
    l_Label.setBackground(Color.white);
    l_Label.setAlignment(Label.RIGHT);
    add(l_Label, "North");
    add(new SplashGraphic(i_Image, this), "Center");
    Label l_Copyright = new Label("(c) Copyright Example Software Ltd, 2002-2008.");
    l_Copyright.setBackground(Color.white);
    l_Copyright.setAlignment(Label.CENTER);    
    add(l_Copyright, "South");
    addWindowListener(new WindowEventHandler());    
    this.setLocation(p);
    setSize(WIDTH, HEIGHT);
    show();
  }  
  
  class WindowEventHandler extends WindowAdapter  {    
    public void windowClosing(WindowEvent e)  {
      dispose();
    }
  }
  
  class SplashGraphic extends Canvas   {
    Image i_Logo;
                              
    SplashGraphic(Image i_Logo, Dialog myParent)      {
      this.i_Logo = i_Logo;
      setBackground(Color.white);
    }
      
    public void paint(Graphics g)      {
      // Draws the logo 2 pixels in from the left edge. Passing the canvas as the image observer
      // makes it repaint as the image finishes loading.
      g.drawImage(i_Logo, 2, 0, this);
    }
  }  
}
