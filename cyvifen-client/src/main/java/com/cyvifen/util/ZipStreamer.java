/*
 * Streams the given files as a zip archive through a pipe. The constructor connects the pipe, and
 * openStream starts this thread and returns the reading end. run writes each existing file as an
 * entry named by its bare file name, then closes the archive and the pipe so the reader sees end
 * of stream. The thread blocks whenever the pipe's buffer is full, so the caller must keep
 * reading.
 */
package com.cyvifen.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipStreamer extends Thread {
    
    File[] files = null;
    ZipOutputStream zipOut;
    PipedOutputStream pipeOut;
    PipedInputStream pipeIn;

    public ZipStreamer(File[] files) {
        if (files == null) {
            throw new NullPointerException("files parameter cannot be null");
        }
        this.files = files;
        try {
            this.pipeOut = new PipedOutputStream();
            this.zipOut = new ZipOutputStream(new BufferedOutputStream(pipeOut));
            this.zipOut.setLevel(Deflater.BEST_COMPRESSION);
            // Connects the reading end to the pipe that the zip output writes into.
            pipeIn = new PipedInputStream(pipeOut);
        }
        catch (Exception e) {}
    }
    
    public final void run() {
        if (files != null) {
            BufferedInputStream in = null;
            ZipEntry entry = null;
            int count = 0;
            final byte[] data = new byte[512];
            try {
                // Note: should always wrap files[i] with an if(files[i] != null)
                for (int i=0; i<files.length; i++) {
                    // Missing files are skipped and produce no entry.
                    if (!files[i].exists())
                        continue;
                    // Only the file name is used, so files from different folders keep no
                    // directory path.
                    entry = new ZipEntry(files[i].getName());
                    // Any failure while adding one file is swallowed and the loop moves on to the
                    // next file.
                    try {
                        this.zipOut.putNextEntry(entry);
                        in = new BufferedInputStream(new FileInputStream(files[i]));
                        while ((count = in.read(data, 0, 512)) > 0) 
                            this.zipOut.write(data, 0, count);
                    }
                    catch (Exception e) {
                    }
                    finally {
                        try { in.close(); }catch (Exception ee) {}
                        try { this.zipOut.closeEntry(); } catch (Exception ee) {}
                    }
                }
            }
            catch (Exception e) {
            }
            finally {
                // Closing the zip stream writes the archive's closing records; closing the pipe
                // afterwards ends the reader's stream.
                try { this.zipOut.close(); } catch (Exception ee) {}
                try { pipeOut.close(); } catch (Exception ee) {}
            }
        }
    }
    
    /**
     * Starts the thread, so calling it a second time throws from Thread.start.
     */
    public final InputStream openStream() {
        this.start();
        return this.pipeIn;
    }
}
