/*
 * Runs the whole installation from the jar it was launched from. It picks a windowed or console
 * interface, reads the script entry, shows the product and licence, copies the listed jar entries
 * to disk and then calls the on-complete methods. The constructor does all of this in order, using
 * the same jar as both the program and the payload. Before a copy overwrites an existing file,
 * that file is first saved into a folder named by the install time, placed beside it. The helpers
 * report through the shared interface field and collect notes in consoleMsg.
 */
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 *  The Installer class is the main class which runs the installation process.
 */

public class Installer {
  public static final String VERSION = "V1.2";

  private final String COPYRIGHTINFO = "Installer (c) Copyright Example Software Ltd, 2002-2008.";
  /**
   * The platform path separator, used to build paths and, in replaceWithFileSeparator, as the
   * replacement for '/'.
   */
  private static final String FS = System.getProperty("file.separator");
  
  /**
   * The open jar that supplies the script, logo, licence and payload entries; it is closed once
   * extraction ends.
   */
  ZipFile zf_Jar;
  InstallerUserInterface iui_UI = null; 
  /**
   * Collects notes for the user, such as files that could not be deleted, which
   * displayNotifyComplete shows at the end.
   */
  String consoleMsg = "";
  
  public Installer() {
    boolean bOK = true;
    // Stays true only when the windowed interface was created, and only then is the logo image
    // loaded.
    boolean israwDisplay = true;
    try {
      // Anything thrown while the windowed interface is created, errors included, switches the
      // installer to the console interface.
      iui_UI = new WindowedInstallerUserInterface("Installer");  // first try the windowed interface
    }catch(Throwable t) {
      iui_UI = new ConsoledInstallerUserInterface();
      israwDisplay = false;
    }
    
    try {
      iui_UI.displayCopyright(COPYRIGHTINFO);
      
      // Opens the jar named by the class path as a zip file, which works only when the class path
      // is that single jar file.
      zf_Jar = new ZipFile(System.getProperty("java.class.path"));
      ZipEntry ze_Script = zf_Jar.getEntry("script");
      // The script entry is opened twice: once to be parsed into sections, and once as a raw
      // reader.
      InstallationScript is_Script = new InstallationScript(zf_Jar.getInputStream(ze_Script));
      BufferedReader br_rawScript = new BufferedReader(new InputStreamReader(zf_Jar.getInputStream(ze_Script)));

      // display product information
      String s_ProductName = is_Script.getProductName();
      String s_ProductLogo = is_Script.getProductLogo();
      // The logo is read from the jar only when one is named and the windowed interface is in use;
      // otherwise displayProduct gets null.
      if ((s_ProductLogo != null) && israwDisplay) {
        InputStream is_Image = zf_Jar.getInputStream(zf_Jar.getEntry(s_ProductLogo));
        // The buffer is sized from available(), and the loop keeps reading at the current offset
        // until the buffer is full.
        byte[] b_Image = new byte[is_Image.available()];
        int iPos = 0;
        while (iPos < b_Image.length) iPos+=is_Image.read(b_Image, iPos, b_Image.length-iPos);
        Image i_Image = Toolkit.getDefaultToolkit().createImage(b_Image);
        iui_UI.displayProduct(s_ProductName, i_Image);
      } else iui_UI.displayProduct(s_ProductName, null);
      
      // display the licence agreement
      String s_rawLicenceAgreement = is_Script.getLicenceAgreement();
      // If there is no licence section, or the named entry is not in the jar, the agreement step
      // is skipped.
      if (s_rawLicenceAgreement != null) {
        ZipEntry ze_rawLicenceAgreement = zf_Jar.getEntry(s_rawLicenceAgreement);
        if (ze_rawLicenceAgreement != null) {
          BufferedReader br_rawLicenceAgreement = new BufferedReader(new InputStreamReader(zf_Jar.getInputStream(ze_rawLicenceAgreement)));
          String s_LicenceAgreement = "", s_Line;
          s_Line = br_rawLicenceAgreement.readLine();
          while (s_Line!=null) {
            s_LicenceAgreement+=s_Line+"\n";
            s_Line = br_rawLicenceAgreement.readLine();
          }
          // Declining ends the program with exit code 0 before any file is written.
          if (!iui_UI.displayLicenceAgreement(s_LicenceAgreement)) System.exit(0);
        }
      }

      String s_rawScript = "";
      String s_rawLine = br_rawScript.readLine();
      while (s_rawLine!=null) {
        s_rawScript += s_rawLine+"\t";
        s_rawLine = br_rawScript.readLine();
      }
                
      // extract the files
      LinkedList ll_FileNames = new LinkedList();      
      for (Enumeration e = zf_Jar.entries(); e.hasMoreElements();) {
        ll_FileNames.add(((ZipEntry) e.nextElement()).getName());
      }

      
      iui_UI.displayExtractionStarting();
      int iPos;
      Date d_now = new Date();
      // One timestamp is taken for the whole run, so every backup from this run goes into folders
      // with the same 14-digit name, from year down to second.
      SimpleDateFormat sdf_now = new SimpleDateFormat("yyyyMMddHHmmss");
      String[] s_Installation = is_Script.getInstallation();
      // Script sources are paths relative to the installation/ folder inside the jar.
      String s_BuildPrefix = "installation/";
      for (int i=0; i<s_Installation.length; i++) {
        // Each installation line is split on whitespace into a source entry and a destination.
        // Extra tokens are ignored, and a line with fewer than two tokens makes nextToken throw.
        StringTokenizer st_Line = new StringTokenizer(s_Installation[i]);
    
        String s_rawZEName  = s_BuildPrefix+st_Line.nextToken(); 
        String s_Destination = st_Line.nextToken();
   
        // if this is a mask, process all matching the mask, else process this item
        if (s_rawZEName.endsWith("*")) {
          // get prefix to be removed from destination
          int iZEPrefix = s_rawZEName.length()-1;
          // The loop also stops as soon as bOK turns false.
          for (iPos = 0; (iPos < ll_FileNames.size()) && bOK; iPos++) {
            if (((String) ll_FileNames.get(iPos)).startsWith(s_rawZEName.substring(0, s_rawZEName.length()-1))) {
              // process this filename
              String s_CompleteDestination = s_Destination+((String) ll_FileNames.get(iPos)).substring(iZEPrefix);
              String s_CompleteDestinationSeparated = replaceWithFileSeparator(s_CompleteDestination);
              String s_DestinationPath = replaceWithSystemProperties(s_CompleteDestinationSeparated);
              // The backup folder is a timestamp-named subfolder of the destination's folder. For
              // /opt/app/a.jar it is /opt/app/ followed by the timestamp and a separator.
              String s_BackupPath = s_DestinationPath.substring(0, s_DestinationPath.lastIndexOf(FS)+1)+sdf_now.format(d_now)+FS;
              // Directory entries, including the masked folder itself, are only created on disk;
              // file entries are copied.
              if (zf_Jar.getEntry((String) ll_FileNames.get(iPos)).isDirectory()) {
                // make sure this directory exists
                bOK = ensureDirectoryExists(s_DestinationPath);
                if (!bOK) break;
              } else {
                String s_Source = (String) ll_FileNames.get(iPos);
                // back up and remove deprecated libraries
                if (s_DestinationPath.endsWith("cyviFenClient-bcprov.jar")) {
                  bOK = backupRemoveDeprecated(s_DestinationPath, s_BackupPath, new String[] { "bcprov-jdk14.jar", 
                                                                                               "serializer.jar", 
                                                                                               "xalan.jar" });
                  if (!bOK) break;
                }

                // A new file is written directly. An existing file is first copied into the backup
                // folder and then overwritten.
                if (!new File(s_DestinationPath).exists()) {
                  iui_UI.displayExtractingFile(s_Source, s_DestinationPath);
                  copy(zf_Jar.getInputStream(zf_Jar.getEntry(s_Source)), 
                       new FileOutputStream(s_DestinationPath, false), 
                       true);
                } else {
                  // make sure the backup directory exists
                  bOK = ensureDirectoryExists(s_BackupPath);
                  if (!bOK) break;
                  // transfer existing file to backup directory
                  String s_BackupFile = s_BackupPath+s_DestinationPath.substring(s_DestinationPath.lastIndexOf(FS)+1);
                  copy(new FileInputStream(s_DestinationPath), 
                       new FileOutputStream(s_BackupFile, false), 
                       true);
                  iui_UI.displayBackupFile(s_DestinationPath, s_BackupFile);
                  // extract new file
                  copy(zf_Jar.getInputStream(zf_Jar.getEntry(s_Source)), 
                       new FileOutputStream(s_DestinationPath, false), 
                       true);
                  iui_UI.displayExtractingFile(s_Source, s_DestinationPath);                  
                }
              }
            }
          } // for
          // Leaves the installation loop after the mask loop has stopped on a failure.
          if (!bOK) break;          
        } else {
          // A plain source names one entry, and its destination may be a full file path or a
          // folder ending in the separator.
          String s_CompleteDestinationSeparated = replaceWithFileSeparator(s_Destination);
          String s_DestinationPath = replaceWithSystemProperties(s_CompleteDestinationSeparated);
          String s_DestinationDir = s_DestinationPath.substring(0, s_DestinationPath.lastIndexOf(FS)+1);
          String s_BackupPath = s_DestinationPath.substring(0, s_DestinationPath.lastIndexOf(FS)+1)+sdf_now.format(d_now)+FS;
          // make sure the destination exists
          bOK = ensureDirectoryExists(s_DestinationDir);
          if (!bOK) break;

          // A destination ending in the separator gets the entry's own file name appended. For
          // example, lib/a.jar to #user.home#/app/ becomes that folder followed by a.jar.
          if (s_DestinationPath.endsWith(FS)) // directory only, so add the filename, too
            s_DestinationPath += s_rawZEName.substring(s_rawZEName.lastIndexOf("/")+1);
          
          String s_Source = s_rawZEName;
          // back up and remove deprecated libraries
          if (s_DestinationPath.endsWith("cyviFenClient-bcprov.jar")) {
            bOK = backupRemoveDeprecated(s_DestinationPath, s_BackupPath, new String[] { "bcprov-jdk14.jar", 
                                                                                         "serializer.jar", 
                                                                                         "xalan.jar" });
            if (!bOK) break;
          }

          if (!new File(s_DestinationPath).exists()) {
            iui_UI.displayExtractingFile(s_Source, s_DestinationPath);
            copy(zf_Jar.getInputStream(zf_Jar.getEntry(s_Source)), 
                 new FileOutputStream(s_DestinationPath, false), 
                 true);
          } else {
            // make sure the backup directory exists
            bOK = ensureDirectoryExists(s_BackupPath);
            if (!bOK) break;
            // transfer existing file to backup directory
            String s_BackupFile = s_BackupPath+s_DestinationPath.substring(s_DestinationPath.lastIndexOf(FS)+1);
            iui_UI.displayBackupFile(s_DestinationPath, s_BackupFile);
            copy(new FileInputStream(s_DestinationPath), 
                 new FileOutputStream(s_BackupFile, false), 
                 true);
            // extract new file
            iui_UI.displayExtractingFile(s_Source, s_DestinationPath);            
            copy(zf_Jar.getInputStream(zf_Jar.getEntry(s_Source)), 
                 new FileOutputStream(s_DestinationPath, false), 
                 true);
          } 
        }
      } // for
      // The jar is closed after extraction and before the on-complete classes are loaded.
      zf_Jar.close();
      
      // execute OnComplete tasks
      if (bOK) {
        String[] s_ExecuteOnComplete = is_Script.getExecuteOnComplete();

        // A blank line separates the extraction output from the task output when there are tasks.
        if (s_ExecuteOnComplete.length > 0) iui_UI.displayNewLine();
        
        for (int i=0; i<s_ExecuteOnComplete.length; i++) {
          bOK = executeOnComplete(s_ExecuteOnComplete[i]);
          if (!bOK) break;
        } // for
      }
            
      if (bOK) {
        // Receives the collected notes; the console interface ends the program here.
        iui_UI.displayNotifyComplete(consoleMsg);
      }
      
    } catch (IOException e) {
      // An IOException from any step above is shown but does not end the program. Other exceptions
      // are not caught here.
      iui_UI.displayError(e.toString());
    }
  } // Installer()

  /**
   * Looks for each named file in the folder of s_DestPath, and copies any file it finds into the
   * backup folder before deleting it. A failed delete does not stop the installation; it adds a
   * note to consoleMsg asking for the file to be removed by hand. Returns false only when the
   * backup folder cannot be created.
   */
  private boolean backupRemoveDeprecated(String s_DestPath, String s_BackupDirectory, String[] s_Filenames) throws FileNotFoundException, IOException {
    for (int i=0; i<s_Filenames.length; i++) {
      String s_File = s_DestPath.substring(0, s_DestPath.lastIndexOf(FS)+1)+s_Filenames[i];
      File f_File = new File(s_File);
      if (f_File.exists()) {
        if (!ensureDirectoryExists(s_BackupDirectory)) return false;
        String s_BackupFile = s_BackupDirectory+s_File.substring(s_File.lastIndexOf(FS)+1);
        iui_UI.displayBackupFile(s_File, s_BackupFile); 
        FileInputStream fis = new FileInputStream(s_File);    
        copy(fis, new FileOutputStream(s_BackupFile, false), true);
        fis.close();
        if (!f_File.delete()) consoleMsg+="File \""+f_File.getCanonicalPath()+"\" needs to be removed manually\n";
      }
    }
    return true;
  }

  /**
   * Each on-complete line holds a class name, a method name and a description, separated by tabs,
   * and fewer than three fields throws before the try block. The class is loaded through the
   * system class loader and created with its no-argument constructor. The named method must be
   * declared by that class and take no arguments. A null or Boolean.TRUE result shows as done and
   * anything else as skipped, and either way the method returns true.
   */
  private boolean executeOnComplete(String s_ExecuteOnComplete) {
    StringTokenizer st = new StringTokenizer(s_ExecuteOnComplete, "\t");

    String s_Class = st.nextToken();
    String s_Method = st.nextToken();
    String s_Description = st.nextToken();
    
    try {
      iui_UI.displayExecute(s_Description);
      ClassLoader cl_System = ClassLoader.getSystemClassLoader();    
      Class cl_Action = cl_System.loadClass(s_Class);
      Method m_Execute = cl_Action.getDeclaredMethod(s_Method);
      Object oReturn = m_Execute.invoke(cl_Action.newInstance());
     
      if ((oReturn == null) || (Boolean.TRUE.equals(oReturn)))      
        iui_UI.displayExecuteComplete();
      else {
        iui_UI.displayExecuteFailed();
      }

      return true;
    } catch (Exception e) {
      exitWithError("Could not execute method");
    }
    
    return false;
  }
  
  /**
   * Creates the folder and any missing parent folders, announcing it first. Returns true when the
   * folder already existed or was made. A failed mkdirs or any exception is reported through
   * exitWithError, which in console mode exits before the false return is reached.
   */
  private boolean ensureDirectoryExists(String s_Directory) {
    try {
      File f_Directory = new File(s_Directory);
      if (!f_Directory.exists()) {
        iui_UI.displayDirectoryCreation(s_Directory);
        if (!f_Directory.mkdirs()) {
          exitWithError("Could not create directory \""+s_Directory+"\"");
          return false;
        }
      }      
    } catch (Exception e) {
      exitWithError("Could not create directory \""+s_Directory+"\"");
      return false;
    }
    return true;
  }  
  
  private String replaceWithFileSeparator(String s_EntryName) {
    // Converts the '/' separators used in jar entry names and script lines to the first character
    // of the platform separator.
    return s_EntryName.replace('/', FS.toCharArray()[0]);
  }

  /**
   * Replaces each #name# with the value of that system property, from left to right. For example,
   * #user.home#/app with user.home set to /home/u gives /home/u/app. An unset property becomes the
   * text null through String.valueOf. After each replacement the search restarts just past the
   * inserted value, so a # inside that value is not read as a marker.
   */
  private String replaceWithSystemProperties(String s_EntryName) {
    int iStart, iEnd = -1;
    String s_Property;
    do {
      iStart = s_EntryName.indexOf("#", iEnd+1);
      if (iStart!=-1) {
        iEnd = s_EntryName.indexOf("#", iStart+1);
        s_Property = s_EntryName.substring(iStart+1, iEnd);
        String s_Value = String.valueOf(System.getProperty(s_Property));
        s_EntryName = s_EntryName.substring(0, iStart)+s_Value+s_EntryName.substring(iEnd+1);
        // the next search starts after the inserted value
        iEnd = iStart+s_Value.length()-1;
      }
    } while (iStart != -1);
    return s_EntryName;
  }
  
  /**
   * Copies to end of stream in 1 KB chunks. When the flag is set both streams are closed.
   */
  void copy(InputStream inStream, OutputStream outStream, boolean bCloseZipStream) throws IOException {    
    int iRead;
    byte[] bBuffer = new byte[1024];

    // read returns -1 only at the end of the stream, so a zero-length read just loops again.
    while ((iRead = inStream.read(bBuffer)) >= 0) {
      outStream.write(bBuffer, 0, iRead);
    }
    
    // Every caller in this class passes true, so both streams are closed after each copy.
    if (bCloseZipStream) {
      inStream.close();
      outStream.close();
    }
  } 
  
  /**
   * Fatal errors are routed through the interface, so each front end shows the message in its own
   * way.
   */
  private void exitWithError(String s_Error) {
    iui_UI.displayErrorAndExit(s_Error);
  }  

  public static void main(String[] args) {
    // The constructor runs the entire installation.
    new Installer();
  }
  
}
