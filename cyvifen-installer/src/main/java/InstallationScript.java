/*
 * Parses an installation script from a stream into named sections when the object is built, so
 * each getter only returns what parseScript stored. readLine feeds parseScript lines with //
 * comment lines and empty lines already removed. parseScript skips everything before the first
 * line wrapped in square brackets, then gathers the lines under each header until the next one.
 * Single-value sections keep their first detail line, while the installation and on-complete
 * sections keep all their lines as arrays. A section that is missing leaves its getter returning
 * null.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 *  The InstallationScript class represents the script that is used to 
 *  direct the installation process from start to finish.
 */

class InstallationScript {
  private BufferedReader br_Script; 
  private String s_ProductName, s_ProductLogo, s_LicenceAgreement;
  private String[] s_Installation, s_ExecuteOnComplete;
  
  public InstallationScript(InputStream is_Script) throws IOException {
    br_Script = new BufferedReader(new InputStreamReader(is_Script));
    parseScript();
  }
  
  public String getProductName() {
    return s_ProductName;
  }
  
  public String getProductLogo() {
    return s_ProductLogo;
  }

  public String getLicenceAgreement() {
    return s_LicenceAgreement;
  }
  
  public String[] getInstallation() {
    return s_Installation;
  }

  public String[] getExecuteOnComplete() {
    return s_ExecuteOnComplete;
  }  
  
  private void parseScript() throws IOException {
    String s_Header, s_Trailer;
    String[] s_Detail;
    boolean bGotHeader, bGotTrailer, bIsSection = false;

    // skip everything before the first section header
    s_Header = readLine();
    bGotHeader = s_Header!=null;
    if (bGotHeader) bIsSection = s_Header.startsWith("[") && s_Header.endsWith("]");

    while ((!bIsSection) && (bGotHeader)) {
      s_Header = readLine();
      bGotHeader = s_Header!=null;
      if (bGotHeader) bIsSection = s_Header.startsWith("[") && s_Header.endsWith("]");
    }

    while (bGotHeader) {
      // Each section starts with an empty detail array, so a header followed directly by another
      // header gets zero lines.
      s_Detail = new String[0];
      s_Trailer = readLine();
      bGotTrailer = s_Trailer!=null;
  
      if (bGotTrailer) bIsSection = s_Trailer.startsWith("[") && s_Trailer.endsWith("]");
  
      // collect the detail lines up to the next section header
      while (bGotTrailer && !bIsSection) {
        // The array grows by one element for each line, and the old contents are copied each time.
        String[] s_NewDetail = new String[s_Detail.length+1];
        System.arraycopy(s_Detail, 0, s_NewDetail, 0, s_Detail.length);
        s_NewDetail[s_NewDetail.length-1] = s_Trailer;
        s_Detail = s_NewDetail;
  
        s_Trailer = readLine();
        bGotTrailer = s_Trailer!=null;        
        if (bGotTrailer) bIsSection = s_Trailer.startsWith("[") && s_Trailer.endsWith("]");
      }
  
      // Unknown headers are read and dropped, and a repeated header replaces the earlier value.
      if (s_Header.equals("[ProductName]")) s_ProductName = (s_Detail.length>0)?s_Detail[0]:null;
      else if (s_Header.equals("[ProductLogo]") && (s_Detail.length>0)) 
        s_ProductLogo = (s_Detail.length>0)?s_Detail[0]:null;
      else if (s_Header.equals("[LicenceAgreement]") && (s_Detail.length>0)) 
        s_LicenceAgreement = (s_Detail.length>0)?s_Detail[0]:null;
      else if (s_Header.equals("[Installation]")) s_Installation = s_Detail;
      else if (s_Header.equals("[ExecuteOnComplete]")) s_ExecuteOnComplete = s_Detail;    
      
      // The line that stopped the detail loop is the next header, or null at the end of the
      // stream, and null ends parsing.
      s_Header = s_Trailer;
      bGotHeader = s_Header!=null;
    }
  } // parseScript()
  
  private String readLine() throws IOException {
    String s_Line = "";
    
    // Starting from the empty string forces at least one read. Lines are skipped while they are
    // comments or empty, and the null returned at the end of the stream is passed through.
    while ((s_Line!=null) && (s_Line.startsWith("//") || s_Line.equals(""))) {
      s_Line = br_Script.readLine();
    }

    return s_Line;
  }
}
