/*
 * Defines the events the installer reports, so the same installation steps can drive either a
 * windowed or a console front end. displayLicenceAgreement returns the user's choice, and each
 * displayExecute is followed by exactly one complete or failed call.
 */
import java.awt.Image;

interface InstallerUserInterface {
  public void displayCopyright(String s_CopyrightInfo);
  public void displayProduct(String s_ProductName, Image i_ProductLogo);
  public boolean displayLicenceAgreement(String s_LicenceAgreement);
  public void displayExtractionStarting();
  public void displayDirectoryCreation(String s_Directory);
  public void displayExtractingFile(String s_Source, String s_Destination);  
  public void displayBackupFile(String s_Source, String s_Backup);
  public void displayExecute(String s_Description);
  public void displayExecuteComplete();
  public void displayExecuteFailed();
  public void displayNewLine();
  public void displayError(String s_Error);
  public void displayErrorAndExit(String s_Error);
  public void displayNotifyComplete(String s_Message);
}
