/*
 * Static helpers for timestamp strings, directory checks, logging to console and a writer, and
 * zipping a single file. Each timestamp reads the default-zone Calendar once per call, so all of
 * its fields come from one instant.
 */
package de.elbelio.tourenplaner.common.util;

import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CommonUtils {
    
    /**
     * Returns year-month-day with dashes, plus "_HH-MM-SS" unless bDayOnly; each field below 10
     * gets a leading zero.
     */
    public static String getNowAsString(boolean bDayOnly) {
        Calendar now=Calendar.getInstance();
        StringBuffer sbNow=new StringBuffer();
        sbNow.append(now.get(Calendar.YEAR));
        sbNow.append("-");
        // Calendar.MONTH is zero-based, so January (0) becomes "01".
        int iVal=now.get(Calendar.MONTH)+1;
        if(iVal<10) sbNow.append("0");
        sbNow.append(iVal);
        sbNow.append("-");
        iVal=now.get(Calendar.DAY_OF_MONTH);
        if(iVal<10) sbNow.append("0");
        sbNow.append(iVal);
        if(!bDayOnly) {
            sbNow.append("_");
            iVal=now.get(Calendar.HOUR_OF_DAY);
            if(iVal<10) sbNow.append("0");
            sbNow.append(iVal);
            sbNow.append("-");
            iVal=now.get(Calendar.MINUTE);
            if(iVal<10) sbNow.append("0");
            sbNow.append(iVal);
            sbNow.append("-");
            iVal=now.get(Calendar.SECOND);
            if(iVal<10) sbNow.append("0");
            sbNow.append(iVal);
        }
        return sbNow.toString();
    }
    
    /**
     * Same fields as getNowAsString without separators, giving 8 digits, or 14 with the time.
     */
    public static String getNowAsShortString(boolean bDayOnly) {
        Calendar now=Calendar.getInstance();
        StringBuffer sbNow=new StringBuffer();
        sbNow.append(now.get(Calendar.YEAR));
        int iVal=now.get(Calendar.MONTH)+1;
        if(iVal<10) sbNow.append("0");
        sbNow.append(iVal);
        iVal=now.get(Calendar.DAY_OF_MONTH);
        if(iVal<10) sbNow.append("0");
        sbNow.append(iVal);
        if(!bDayOnly) {
            iVal=now.get(Calendar.HOUR_OF_DAY);
            if(iVal<10) sbNow.append("0");
            sbNow.append(iVal);
            iVal=now.get(Calendar.MINUTE);
            if(iVal<10) sbNow.append("0");
            sbNow.append(iVal);
            iVal=now.get(Calendar.SECOND);
            if(iVal<10) sbNow.append("0");
            sbNow.append(iVal);
        }
        return sbNow.toString();
    }
    
    /**
     * mkdir creates only the last directory level and its result is ignored, so a missing parent
     * leaves the directory absent without an error.
     */
    public static void makeSureDirExists(String dir) {
        File testfile=new File(dir);
        if(!testfile.exists()) {
            testfile.mkdir();
        }
    }
    
    /**
     * Appends the platform separator once; a path already ending with it is returned unchanged.
     */
    public static String makeSureDirEndsWithSepchar(String dir) {
        if(!dir.endsWith(""+File.separatorChar)) dir+=File.separatorChar;
        return dir;
    }
    
    /**
     * A null writer makes this a no-op, even for the console.
     */
    public static void log(OutputStreamWriter fLogfile,String sMessage,DateFormat log_date) {
        if(fLogfile==null) return;
        // Line format is "<formatted time> ; <message>" followed by the application linefeed.
        StringBuffer sbOut=new StringBuffer(log_date.format(GregorianCalendar.getInstance().getTime()));
        sbOut.append(" ; ");
        sbOut.append(sMessage);
        sbOut.append(TourenplanerApp.LINEFEED);
        try {
            String sOut=sbOut.toString();
            System.out.print(sOut);
            fLogfile.write(sOut);
            // Flushing after each message keeps the file current; write failures are only printed,
            // not thrown.
            fLogfile.flush();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes src as the only entry, named entryname, in a new zip at dest, replacing any existing
     * file.
     */
    public static void zipFile(String src,String dest,String entryname) throws Exception {
        byte[] buffer;
        FileInputStream fis=null;
        ZipOutputStream zos=null;
        try {
            buffer=new byte[65535];
            // The destination is opened before the source, so a missing source still leaves a
            // created dest file when the exception is rethrown.
            zos=new ZipOutputStream(new FileOutputStream(dest));
            ZipEntry ze=new ZipEntry(entryname);
            zos.putNextEntry(ze);
            fis=new FileInputStream(src);
            int len;
            while((len=fis.read(buffer))!=-1) {
                zos.write(buffer,0,len);
            }
        } catch(IOException e) {
            System.err.println(e);
            throw e;
        } finally {
            if(fis!=null) fis.close();
            // Closing the zip stream finishes the entry and writes the archive directory; without
            // it the file is incomplete.
            if(zos!=null) zos.close();
        }
    }

}
