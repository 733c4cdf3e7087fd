/*
 * Formats each log record as one line: the record's date and time, a space, the level's localized
 * name, a colon, the formatted message and the platform line separator.
 */
package com.cyvifen.util;

import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * LogFormatter
 */
public final class LogFormatter extends Formatter
{

   Date dat = new Date();
   private final static String format = "{0,date} {0,time}";
   private MessageFormat formatter;

   private Object args[] = new Object[1];

   /**
    * Synchronized because every call reuses the same Date, argument array and lazily built
    * MessageFormat.
    */
   public synchronized String format(LogRecord record) {
       StringBuffer sb = new StringBuffer();

       dat.setTime(record.getMillis());
       args[0] = dat;

       StringBuffer text = new StringBuffer();
       if (formatter == null)
       { formatter = new MessageFormat(format); }
       formatter.format(args, text, null);
       sb.append(text);
       sb.append(" ");

       String message = formatMessage(record);

       sb.append(record.getLevel().getLocalizedName());
       sb.append(": ");
       sb.append(message);
       sb.append(System.getProperty("line.separator"));

       return sb.toString();
   }
}
