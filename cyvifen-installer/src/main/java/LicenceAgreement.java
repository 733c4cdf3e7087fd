/*
 * Shows the licence text in a modal, fixed-size dialog centred on the screen and passes the user's
 * choice back to the windowed interface. Accept, Decline and closing the window each call
 * licenceAgreementAccepted once, with closing counted as declining, and then dispose of the
 * dialog. Because the dialog is modal and show() is called in the constructor, construction blocks
 * until the dialog is closed.
 */
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *  Dialog to show the Licence Agreement to be agreed to.
 */

class LicenceAgreement extends Dialog implements ActionListener
{
  private final int WIDTH = 400;
  private final int HEIGHT = 520;
  
  Button b_Accept = new Button("Accept");
  Button b_Decline = new Button("Decline");
  WindowedInstallerUserInterface wiui_Parent;

  LicenceAgreement(String s_LicenceAgreement, Frame parent, WindowedInstallerUserInterface myParent)
  {
    super(parent, "Licence Agreement", true);
    Dimension d = getToolkit().getScreenSize();
    // The top-left corner that centres a 400 by 520 window. On a 1920 by 1080 screen it is (760,
    // 280).
    Point p = new Point((int) (d.getWidth()/2-new Integer(WIDTH).doubleValue()/2), 
                        (int) (d.getHeight()/2-new Integer(HEIGHT).doubleValue()/2));
    setResizable(false);
    this.wiui_Parent = myParent;
    TextArea ta_LicenceAgreement = new TextArea(s_LicenceAgreement);
    ta_LicenceAgreement.setEditable(false);
    // The read-only text fills the centre of the dialog's border layout, and the two buttons sit
    // in a panel along the bottom.
    add(ta_LicenceAgreement, "Center");
    Panel    p_Panel = new Panel(new FlowLayout());
    p_Panel.setBackground(SystemColor.menu);
    p_Panel.add(b_Accept);
    p_Panel.add(b_Decline);
    add(p_Panel, "South");
    b_Accept.addActionListener (this);    
    b_Decline.addActionListener(this);    
    addWindowListener(new WindowEventHandler(this.wiui_Parent));
    this.setLocation(p);
    setSize(WIDTH, HEIGHT);
    show();
  } 

  public void actionPerformed(ActionEvent e)
  {
    if (e.getSource()==b_Accept) {
      wiui_Parent.licenceAgreementAccepted(true);
      this.dispose();
    }
    else if (e.getSource()==b_Decline) {
      wiui_Parent.licenceAgreementAccepted(false);
      this.dispose();
    }
  }
 

  class WindowEventHandler extends WindowAdapter {
    WindowedInstallerUserInterface wiui_Grandparent;
    
    WindowEventHandler(WindowedInstallerUserInterface MyGrandparent) {
      this.wiui_Grandparent = MyGrandparent;
    }
    
    /**
     * Closing the window with its frame control counts as declining.
     */
    public void windowClosing(WindowEvent e)  {
      wiui_Grandparent.licenceAgreementAccepted(false);
      LicenceAgreement.this.dispose();
    }
  }
  
}
