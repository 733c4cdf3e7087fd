/*
 * Writes each installer event to standard output and reads the licence decision from standard
 * input, so the installer has a text mode when the windowed interface cannot be created. Most
 * methods only print. displayExecute prints its description without a line break, and the
 * following complete or failed call ends that line. displayErrorAndExit and displayNotifyComplete
 * call System.exit, so no code a caller places after them runs.
 */
import java.awt.Image;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 *  Console user interface implementation for the Installer.
 */

class ConsoledInstallerUserInterface implements InstallerUserInterface {
  public void displayCopyright(String s_CopyrightInfo) {
    System.out.println(s_CopyrightInfo);
  }
  
  /**
   * The logo argument is ignored, because text mode shows only the product name.
   */
  public void displayProduct(String s_ProductName, Image i_ProductLogo) {
    System.out.println();
    System.out.println("Initializing Installer for "+s_ProductName+" . . ."); 
  }
  
  public boolean displayLicenceAgreement(String s_LicenceAgreement) {
    String s_Accept = "";

    System.out.println();    
    System.out.println(s_LicenceAgreement);
    System.out.println();

    // The prompt repeats while the answer is empty, so pressing Enter alone asks again. Any
    // non-empty answer ends the loop, and only "accept" in any letter case counts as agreement, so
    // an answer such as "yes" declines.
    while (s_Accept.equals("")) {
    System.out.print("Accept / Decline? ");
    try {
      BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
      s_Accept = br.readLine();
    } catch (IOException e) {
      displayError("An exception occurred :"+e.toString());
    } 
    }
    
    return s_Accept.equalsIgnoreCase("accept");
  }

  public void displayExtractionStarting() {
    System.out.println();    
    System.out.println("Extracting files . . .");    
  }

  public void displayDirectoryCreation(String s_Directory) {
    System.out.println("Creating directory \""+s_Directory+"\" . . .");        
  }
  
  public void displayExtractingFile(String s_Source, String s_Destination) {
    System.out.println("Extracting \""+s_Source+"\" to \""+s_Destination+"\" . . .");        
  }  
  
  public void displayBackupFile(String s_Source, String s_Destination) {
    System.out.println("Backing up \""+s_Source+"\" to \""+s_Destination+"\". . .");   
  }
  
  public void displayExecute(String s_Description) {
    System.out.println();
    System.out.print(s_Description+" . . .");
  }
  
  public void displayExecuteComplete() {
    System.out.println(" done.");
  }

  public void displayNewLine() { 
    // println adds its own line break after the separator it prints, so two line breaks appear.
    System.out.println(System.getProperty("line.separator"));
  } 
  
  public void displayExecuteFailed() {
    System.out.println(" skipped.");    
  }  
  
  public void displayError(String s_Error) {
    System.out.println();
    System.out.println("An error occurred during the installation process:");
    System.out.println("   "+s_Error);   
  }

  public void displayErrorAndExit(String s_Error) {
    System.out.println();
    System.out.println("An error occurred during the installation process:");
    System.out.println("   "+s_Error);
    System.exit(1);     
  }  // displayErrorAndExit

  public void displayNotifyComplete(String s_Message) {
    System.out.println();
    System.out.println("Installation successful.");
    // Notes collected during installation, such as files that could not be deleted, are printed
    // only when there are some.
    if (s_Message.length() > 0) {
      System.out.println();
      System.out.println();
      System.out.println(s_Message);
    }
    System.exit(0);
  }  // displayNotifyComplete
}
