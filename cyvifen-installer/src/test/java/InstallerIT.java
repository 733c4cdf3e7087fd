/*
 * Runs the built installer jar in a separate JVM whose user.home is a fresh temporary folder,
 * answering console prompts through Run. It checks the files laid down, the backups made by a
 * second install, a declined licence, and completion tasks added to the jar's script. When an X
 * display is available, it also drives the windowed installer with xdotool. @Before makes the home
 * for each test and @After deletes it. The console test then starts the installed client, first
 * moving aside any corvex folder under the JRE's lib and restoring it afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/** The built installer jar run as a user runs it, with user.home in a temporary folder. */
public class InstallerIT {
  /**
   * A relative path, resolved against the working directory, so the tests need the packaged jar in
   * that module's target folder.
   */
  static final File JAR = new File("target/cyviFenInstaller.jar");
  /**
   * The installer and the client are run on the same JRE as the tests.
   */
  static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
  /**
   * lib is where the client's jars are expected, inside the install folder under the temporary
   * home.
   */
  File home, lib;

  @Before
  public void newHome() throws IOException {
    home = Files.createTempDirectory("home").toFile();
    lib = new File(home, "cyviFen" + File.separator + "lib");
  }

  @After
  public void removeHome() throws IOException {
    delete(home.toPath());
  }

  /**
   * Reverse order puts each child before its folder, so every folder is empty by the time it is
   * deleted. A missing path does nothing, and a failed delete is ignored.
   */
  static void delete(Path path) throws IOException {
    if (Files.exists(path))
      try (Stream<Path> all = Files.walk(path)) {
        all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
  }

  /** A program's screen, read as it runs; answers go to its standard input. */
  static final class Run {
    final Process process;
    /**
     * A StringBuffer, because the reader thread appends to it while the test thread searches it.
     */
    final StringBuffer screen = new StringBuffer();
    /**
     * The index just past the last answered prompt; a prompt that shows up again is then waited
     * for anew instead of matching earlier output.
     */
    int mark = 0;

    Run(String... command) throws IOException {
      // Standard error is merged in, so the screen holds everything the program prints.
      process = new ProcessBuilder(command).redirectErrorStream(true).start();
      Thread reader = new Thread(() -> {
        byte[] buffer = new byte[1024];
        int read;
        try (InputStream in = process.getInputStream()) {
          while ((read = in.read(buffer)) != -1) screen.append(new String(buffer, 0, read));
        } catch (IOException e) { // ended
        }
      });
      // A daemon thread, so a reader that is still blocked cannot keep the test JVM alive.
      reader.setDaemon(true);
      reader.start();
    }

    void answer(String prompt, String value) throws Exception {
      // Each prompt gets up to 60 seconds, checked every 20 ms.
      long deadline = System.currentTimeMillis() + 60000;
      while (screen.indexOf(prompt, mark) < 0) {
        if (System.currentTimeMillis() > deadline) fail("\"" + prompt + "\" did not show:\n" + screen);
        Thread.sleep(20);
      }
      mark = screen.indexOf(prompt, mark) + prompt.length();
      OutputStream in = process.getOutputStream();
      // The newline makes the answer arrive as a typed line.
      in.write((value + "\n").getBytes());
      in.flush();
    }

    String end() throws Exception {
      // The exit code must be 0, and the screen is the failure message. The short sleep after it
      // gives the reader thread time to append the last output.
      assertEquals(screen.toString(), 0, process.waitFor());
      Thread.sleep(100);
      return screen.toString();
    }
  }

  String install(File jar, String licenceAnswer) throws Exception {
    // Headless here, unlike windowedInstallUnderX, and the licence prompt is answered on the
    // console.
    Run run = new Run(JAVA, "-Djava.awt.headless=true", "-Duser.home=" + home, "-jar", jar.getPath());
    run.answer("Accept / Decline? ", licenceAnswer);
    return run.end();
  }

  @Test
  public void consoleInstallLeavesAClientThatStarts() throws Exception {
    String screen = install(JAR, "Accept");
    assertTrue(screen, screen.startsWith("Installer (c) Copyright Example Software Ltd, 2002-2008."));
    assertTrue(screen, screen.contains("Initializing Installer for cyviFen Client 2.4.2 . . ."));
    assertTrue(screen, screen.contains("cyviFen Client 2.4.2 - Licence Agreement"));
    assertTrue(screen, screen.contains("Creating directory \"" + lib + File.separator + "\" . . ."));
    assertTrue(screen, screen.trim().endsWith("Installation successful."));
    assertTrue(new File(home, "cyviFen" + File.separator + "licence.txt").isFile());
    assertTrue(new File(lib, "cyviFenClient-bcprov.jar").isFile());

    // the installed client starts; its settings under the JRE are put back afterwards
    File corvex = new File(System.getProperty("java.home"), "lib" + File.separator + "corvex");
    File saved = new File(corvex.getPath() + ".saved-by-installer-test");
    // A folder left over from an earlier run keeps its place, and an existing saved copy is never
    // overwritten.
    if (corvex.exists() && !saved.exists()) Files.move(corvex.toPath(), saved.toPath());
    try {
      Run client = new Run(JAVA, "-jar", new File(lib, "cyviFenClient.jar").getPath());
      // Answers the client's first-start gateway prompt, then X at the menu, so the client exits
      // on its own.
      client.answer("Gateway : ", "host");
      client.answer("Choice [1] : ", "X");
      String shown = client.end();
      assertTrue(shown, shown.contains("cyviFen Client Configuration Utility v2.4.2"));
      assertTrue(shown, shown.contains("Exit."));
    } finally {
      // Removes whatever the client wrote, then puts the saved folder back.
      delete(corvex.toPath());
      if (saved.exists()) Files.move(saved.toPath(), corvex.toPath());
    }
  }

  @Test
  public void secondInstallBacksUpTheFilesAndRemovesTheDeprecatedLibrary() throws Exception {
    // A lower-case answer is accepted just as "Accept" is in the first test.
    install(JAR, "accept");
    File deprecated = new File(lib, "bcprov-jdk14.jar");
    // A file with the deprecated library's name is planted between the two installs.
    Files.write(deprecated.toPath(), "old".getBytes());
    String screen = install(JAR, "accept");

    assertFalse(deprecated.exists());
    // Backups are subfolders of lib: exactly one, named by 14 digits, holding the planted file's
    // content and the previous client jar. The licence is backed up in a folder of the same name
    // under the install folder.
    File[] backups = lib.listFiles(File::isDirectory);
    assertEquals(1, backups.length);
    assertTrue(backups[0].getName().matches("[0-9]{14}"));
    assertEquals("old", new String(Files.readAllBytes(new File(backups[0], "bcprov-jdk14.jar").toPath())));
    assertTrue(new File(backups[0], "cyviFenClient.jar").isFile());
    assertTrue(new File(home, "cyviFen" + File.separator + backups[0].getName() + File.separator + "licence.txt").isFile());
    assertTrue(screen, screen.contains("Backing up \"" + deprecated + "\" to \"" + new File(backups[0], "bcprov-jdk14.jar") + "\". . ."));
  }

  @Test
  public void declinedLicenceWritesNothing() throws Exception {
    String screen = install(JAR, "Decline");
    // The screen never shows extraction, and no install folder is created.
    assertFalse(screen, screen.contains("Extracting"));
    assertFalse(new File(home, "cyviFen").exists());
  }

  @Test
  public void executeOnCompleteTasksShowDoneOrSkipped() throws Exception {
    File jar = new File(home, "tasks.jar");
    // Copies every entry of the built jar except script, adds the compiled InstallTasks class,
    // then writes script again with two tab-separated lines of class, method and label. register
    // returns TRUE and shows as "done." and check returns FALSE and shows as "skipped.".
    try (ZipFile built = new ZipFile(JAR); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
      for (Enumeration<? extends ZipEntry> e = built.entries(); e.hasMoreElements();) {
        ZipEntry entry = e.nextElement();
        if (entry.getName().equals("script")) continue;
        out.putNextEntry(new ZipEntry(entry.getName()));
        built.getInputStream(entry).transferTo(out);
      }
      out.putNextEntry(new ZipEntry("InstallTasks.class"));
      // Reads the class that the test build compiled into target/test-classes.
      out.write(Files.readAllBytes(new File("target/test-classes/InstallTasks.class").toPath()));
      out.putNextEntry(new ZipEntry("script"));
      String script = new String(built.getInputStream(built.getEntry("script")).readAllBytes());
      out.write((script + "InstallTasks\tregister\tRegistering the client\nInstallTasks\tcheck\tChecking the old client\n").getBytes());
    }
    String screen = install(jar, "accept");
    assertTrue(screen, screen.contains("Registering the client . . . done."));
    assertTrue(screen, screen.contains("Checking the old client . . . skipped."));
    assertTrue(screen, screen.trim().endsWith("Installation successful."));
  }

  /**
   * xdotool runs under timeout 30, so a --sync search that never matches cannot hang the test. The
   * trimmed output is returned, and a nonzero exit fails with that output as the message.
   */
  static String xdotool(String... arguments) throws Exception {
    String[] command = new String[arguments.length + 3];
    command[0] = "timeout";
    command[1] = "30";
    command[2] = "xdotool";
    System.arraycopy(arguments, 0, command, 3, arguments.length);
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes()).trim();
    assertEquals(out, 0, process.waitFor());
    return out;
  }

  /**
   * Clicks at a point of the window, measured from its bottom centre, once a second until the
   * click has been taken: a click that comes before the window takes input is lost.
   */
  static void clickUntil(String window, int fromCentre, int fromBottom, BooleanSupplier taken) throws Exception {
    // --shell prints KEY=value lines, and each regex picks out one number; \b keeps X= and Y= from
    // matching the end of another key.
    String geometry = xdotool("getwindowgeometry", "--shell", window);
    int x = Integer.parseInt(geometry.replaceAll("(?s).*\\bX=(-?[0-9]+).*", "$1"));
    int y = Integer.parseInt(geometry.replaceAll("(?s).*\\bY=(-?[0-9]+).*", "$1"));
    int width = Integer.parseInt(geometry.replaceAll("(?s).*WIDTH=([0-9]+).*", "$1"));
    int height = Integer.parseInt(geometry.replaceAll("(?s).*HEIGHT=([0-9]+).*", "$1"));
    // For example, a window at X=100 and Y=50 with width 400 and height 300, clicked at -33 from
    // centre and 17 from bottom, is clicked at (267, 333). After 60 clicks that were not taken,
    // the test fails.
    for (int clicks = 0; !taken.getAsBoolean(); clicks++) {
      assertTrue("no click taken", clicks < 60);
      xdotool("mousemove", String.valueOf(x + width / 2 + fromCentre), String.valueOf(y + height - fromBottom), "click", "1");
      Thread.sleep(1000);
    }
  }

  @Test
  public void windowedInstallUnderX() throws Exception {
    // The test is skipped, not failed, when no display is set.
    Assume.assumeTrue("needs a display", System.getenv("DISPLAY") != null);
    Process installer = new ProcessBuilder(JAVA, "-Duser.home=" + home, "-jar", JAR.getPath()).redirectErrorStream(true).start();
    try {
      // Waits for the main window, then for the visible licence dialog, whose window ID the clicks
      // use.
      xdotool("search", "--sync", "--name", "^cyviFen Client 2.4.2 Installation$");
      String licence = xdotool("search", "--sync", "--onlyvisible", "--name", "^Licence Agreement$");
      // Nothing is written before the licence is accepted.
      assertFalse(new File(home, "cyviFen").exists());
      // Accept stands left of Decline, below the licence text
      clickUntil(licence, -33, 17, () -> new File(home, "cyviFen").exists());
      String frame = xdotool("search", "--sync", "--onlyvisible", "--name", "^Installer$");
      // Close is enabled once the installation is complete
      clickUntil(frame, 0, 17, () -> !installer.isAlive());
      assertTrue(new File(lib, "cyviFenClient.jar").isFile());
      assertTrue(new File(home, "cyviFen" + File.separator + "licence.txt").isFile());
      assertEquals(0, installer.exitValue());
    } finally {
      // Ends an installer still running after a failed step, so it does not outlive the test.
      installer.destroy();
    }
  }
}
