package com.cisco.iot.swp.edge.logger;

import com.cisco.iot.swp.edge.utils.ConfigKeys;

import java.io.File;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Rebinds the root logger's console and file handlers from the "logging" section of the flattened
 * config.
 */
public class CreateCustomLogger {		    
   public static void changeLogger(Properties prop) {
	   
	  // SimpleFormatter arguments: 1 is the timestamp, 2 the source, 4 the level, 5 the message.
	  // Argument 3 (logger name) and 6 (thrown) are not printed.
	  String log_format = "%1$tb %1$td, %1$tY %1$tl:%1$tM:%1$tS %1$Tp %2$s %4$s: %5$s%n";
	  // 1048576 bytes is 1 MiB per file. With 3 rotating files, at most about 3 MiB stays on disk.
	  int log_size = 1048576;
	  int file_limit = 3;
	  boolean append = true;    	
	  // Must be set before the SimpleFormatter below is created, since the formatter takes its
	  // format from this property.
	  System.setProperty("java.util.logging.SimpleFormatter.format", log_format);
	  // The root logger ("") receives records from all child loggers, so its handlers decide what
	  // is written.
	  Logger topLogger = LogManager.getLogManager().getLogger("");
	  
	  Handler consoleHandler = null;
	  Handler fileHandler = null;
	  // adjust the console handler level and replace the file handler with one in the app log directory
	  for (Handler handler : topLogger.getHandlers()) {
	      if (handler instanceof ConsoleHandler) {	    	    	  
	    	  consoleHandler = handler;
	    	  // "OFF" drops the console handler entirely. Any other value must be a name or number
	    	  // that Level.parse accepts.
	    	  if (prop.get(ConfigKeys.LOGGING_SECTION + ConfigKeys.KEY_PATH_DELIM + ConfigKeys.LOG_LEVEL_CONSOLE).equals("OFF")) 	         
		        	topLogger.removeHandler(consoleHandler);
		      else
		    	  consoleHandler.setLevel(Level.parse(prop.get(ConfigKeys.LOGGING_SECTION + ConfigKeys.KEY_PATH_DELIM + ConfigKeys.LOG_LEVEL_CONSOLE).toString()));
	      }
			if (handler instanceof FileHandler) {
				fileHandler = handler;
				// If the file level is OFF, the old file handler is closed and removed and no file
				// handler remains. Else it is closed and removed only once its replacement is made.
				if (prop.get(ConfigKeys.LOGGING_SECTION + ConfigKeys.KEY_PATH_DELIM + ConfigKeys.LOG_LEVEL_FILE).equals("OFF")) {
					fileHandler.close();
					topLogger.removeHandler(fileHandler);
				} else {
					try {

						// A replacement is built only when CAF_APP_LOG_DIR names an existing
						// directory. Otherwise only a message is printed and the old handler stays.
						String sfsdp_logs = System.getenv("CAF_APP_LOG_DIR");
						String log_name = prop.getProperty(ConfigKeys.LOGGING_SECTION + ConfigKeys.KEY_PATH_DELIM + ConfigKeys.LOG_NAME);
						File file = new File(sfsdp_logs);
						if (file.isDirectory()) {
							// FileHandler appends the generation when the pattern has no %g, so
							// log_file_name "app.log" rotates through app.log.0, app.log.1 and
							// app.log.2.
							String pattern = sfsdp_logs + File.separatorChar + log_name;
							Level fileLevel = Level.parse(prop.get(ConfigKeys.LOGGING_SECTION + ConfigKeys.KEY_PATH_DELIM + ConfigKeys.LOG_LEVEL_FILE).toString());
							fileHandler = new FileHandler(pattern, log_size, file_limit, append);
							fileHandler.setLevel(fileLevel);
							fileHandler.setFormatter(new SimpleFormatter());
							handler.close();
							topLogger.removeHandler(handler);
							topLogger.addHandler(fileHandler);
						} // ends if
						else {
							System.out.println(
									"Could not customize filehandler logger as the log directory does not exist, keeping the current one : "
											+ file);
						}
							
					}catch (Exception e) {
						// The exception itself, as its message alone may be null.
						System.out.println("Could not customize filehandler logger, keeping the current one: " + e);
					}
									    
				}	//ends if	
	      }
	   }	   
	}	
}
