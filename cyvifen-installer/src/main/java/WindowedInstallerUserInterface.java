/*
 * Shows installer progress as text lines appended to a read-only text area in a centred frame,
 * with a Close button below it. The installer calls the display methods as it works, and a process
 * step is split across displayExecute and a later displayExecuteComplete or displayExecuteFailed
 * on the same line. Close stays disabled until completion or a fatal error, and Close or closing
 * the window ends the JVM with status 0.
 */
import java.awt.Button;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Installer user interface that reports progress in a console-like text area
 * inside a frame.
 */
class WindowedInstallerUserInterface extends Frame implements InstallerUserInterface, ActionListener
{
	private final int WIDTH  = 500;
	private final int HEIGHT = 300;
	TextArea ta_Console = new TextArea();
	boolean b_LicenceAgreementAccepted = false;
	boolean b_LicenceAgreementResponse = false;
	Button b_Close = new Button("Close");
	
	WindowedInstallerUserInterface(String p_Title)
	{
		super(p_Title);
		// Center the frame on the screen
		Dimension d_ScreenSize = getToolkit().getScreenSize();
		// Subtracts half the frame size from the screen centre, so a 1280 by 1024 screen gives
		// (640 - 250, 512 - 150) = (390, 362).
		Point p_Location       = new Point((int)((d_ScreenSize.getWidth()/2) - (WIDTH/2.0)),
		                                   (int)((d_ScreenSize.getHeight()/2)  - (HEIGHT/2.0)));
		
		add(ta_Console,"Center");
		ta_Console.setEditable(false);

		// Only displayErrorAndExit and displayNotifyComplete enable it, so the user can't quit
		// through it mid-install.
		b_Close.setEnabled(false);
		Panel p_ButtonPanel = new Panel(new FlowLayout());
		p_ButtonPanel.setBackground(SystemColor.menu);
		p_ButtonPanel.add(b_Close);
		add(p_ButtonPanel,"South");
		b_Close.addActionListener(this);
		
		addWindowListener(new WindowEventHandler());
		setLocation(p_Location);
		setSize(WIDTH,HEIGHT);
		show();		
	}
	
	public void displayCopyright(String p_Copyright)
	{
		ta_Console.append(p_Copyright + "\n");
	}
	
	public void displayProduct(String p_Description, java.awt.Image p_Image)
	{
		ta_Console.append("\n");
		ta_Console.append("Initializing Installer for " + p_Description + ". . .\n");
		if(null != p_Image)
		{
			SplashScreen ss_Intro = new SplashScreen(p_Description,p_Image,this);
			try
			{
				// The calling thread sleeps with the splash showing, so installation pauses for
				// three seconds; an interrupt just ends the wait early before the splash is
				// disposed.
				Thread.sleep(3000);
			}
			catch(InterruptedException ie_Interrupted)
			{
			}
			ss_Intro.dispose();
		}
		else
		{
			// Do Nothing
		}
	}
	
	public boolean displayLicenceAgreement(String p_Licence)
	{
		LicenceAgreement la_LicenceAgreement = new LicenceAgreement(p_Licence,this,this);
		// Returns what licenceAgreementAccepted last stored by the time the LicenceAgreement
		// constructor returns, or false if it was never called.
		return b_LicenceAgreementAccepted;
	}

	public void displayExtractionStarting()
	{
		ta_Console.append("\n");
		ta_Console.append("Extracting files . . .\n");
	}	

	public void displayDirectoryCreation(String p_DirectoryName)
	{
		ta_Console.append("Creating directory \"" + p_DirectoryName + "\" . . .\n");
	}
	
	public void displayExtractingFile(String p_OriginalFileName, String p_ExtractedFileName)
	{
		ta_Console.append("Extracting \"" + p_OriginalFileName + "\" to \"" + p_ExtractedFileName +"\" . . .\n");
	}	

	public void displayBackupFile(String p_OriginalFileName, String p_BackupFileName)
	{
		ta_Console.append("Backing up \"" + p_OriginalFileName + "\" to \"" + p_BackupFileName +"\". . .\n");
	}	
	
	public void displayExecute(String p_ProcessName)
	{
		// No newline, so displayExecuteComplete or displayExecuteFailed finishes the same line.
		ta_Console.append(p_ProcessName + " . . .");
	}
	
	public void displayExecuteComplete()
	{
		ta_Console.append(" done.\n");
	}
	
	public void displayNewLine()
	{
		ta_Console.append("\n");
	}

	public void displayExecuteFailed()
	{
		// Unlike displayExecuteComplete this leaves the line open, and displayNewLine can end it.
		ta_Console.append(" skipped.");
	}

	public void displayError(String p_Error)
	{
		ta_Console.append("\n");
		ta_Console.append("An error occurred during the installation process:\n");
		ta_Console.append("   " + p_Error + "\n");
	}

	public void displayErrorAndExit(String p_Error)
	{

		ta_Console.append("\n");
		ta_Console.append("A fatal error occurred during the installation process:\n");
		ta_Console.append("   " + p_Error + "\n");
		// Does not exit by itself; the user reads the error and leaves with Close.
		b_Close.setEnabled(true);
	}	

	public void displayNotifyComplete(String p_CompletionString)
	{
		ta_Console.append("\n");
		ta_Console.append("Installation successful.\n");
		// An empty completion string adds nothing after the success line.
		if(p_CompletionString.length() > 0)
		{
			ta_Console.append("\n");
			ta_Console.append("\n");
			ta_Console.append(p_CompletionString);
		}
		else
		{
			// Do Nothing
		}
		b_Close.setEnabled(true);
	}		

	public void licenceAgreementAccepted(boolean p_LicenceAgreementAccepted)
	{
		// Records that an answer arrived, separately from whether it was acceptance.
		b_LicenceAgreementResponse = true;
		b_LicenceAgreementAccepted = p_LicenceAgreementAccepted;
	}

	public void actionPerformed(ActionEvent ae_Event)
	{
		if(ae_Event.getSource() == b_Close)
		{
			dispose();
			System.exit(0);
		}
		else
		{
			// Do Nothing
		}
	}
		
	/**
	 * Closes the installer when the frame's window is closed.
	 */
	class WindowEventHandler extends WindowAdapter
	{
		public void windowClosing(WindowEvent we_Event)
		{
			dispose();
			// Closing the window exits at any point, even mid-install, while Close works only once
			// enabled.
			System.exit(0);
		}
	}
	
}
