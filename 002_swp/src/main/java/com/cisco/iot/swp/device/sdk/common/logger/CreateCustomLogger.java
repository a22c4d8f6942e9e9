package com.cisco.iot.swp.device.sdk.common.logger;

import com.cisco.iot.swp.device.sdk.common.model.config.LoggingConfigParameters;
import com.cisco.iot.swp.device.sdk.common.utils.ConfigHelper;

import java.io.File;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Adjusts the root java.util.logging handlers from the logging section of the given properties. A
 * file handler is only rebuilt when the root logger already has one: it is closed and replaced,
 * never added fresh. If the new one cannot be made, the old one stays.
 */
public class CreateCustomLogger {
	
	public static void changeLogger(Properties prop) {
		LoggingConfigParameters logParam = ConfigHelper.getLoggingParameters(prop);
				
		// SimpleFormatter arguments: 1 is the date, 2 the source, 4 the level, 5 the message.
		String logFormat = "%1$tb %1$td, %1$tY %1$tl:%1$tM:%1$tS %1$Tp %2$s %4$s: %5$s%n";
		
		// Each log file rotates at 1048576 bytes (1 MiB) over 3 files, so about 3 MiB on disk at
		// most. Appending keeps earlier content across restarts.
		int defaultLogSize = 1048576;
	    int defaultFileLimit = 3;
	    boolean appendToFile = true; 
	    
		// This has to be set before the SimpleFormatter below is created so that it picks up this
		// format.
		System.setProperty( "java.util.logging.SimpleFormatter.format", logFormat);
		
		//Gets the parent logger
		Logger parentLogger = LogManager.getLogManager().getLogger( "");
        // The array is a snapshot, so removing handlers inside the loop is fine, and the handler
        // added below is not visited again.
        Handler[] handlers = parentLogger.getHandlers();
		
		//Set the different handlers according to the configured parameters
        for (int i = 0; i < handlers.length; i++) {
        	Handler handler = handlers[i];

			if (handler instanceof ConsoleHandler) {
				
				// The comparison is case-sensitive. A null level fails here, and an unknown name
				// makes Level.parse throw outside the try.
				if (logParam.getLogLevelConsole().equals("OFF")) {
					parentLogger.removeHandler(handler);
				}
				else {	
					handler.setLevel( Level.parse(logParam.getLogLevelConsole()));
				}
			}
			
			if (handler instanceof FileHandler) {
				
				//The Handler is removed when the logLevelFile is OFF, and else once its replacement is made, to avoid having multiple FileHandlers
				if (logParam.getLogLevelFile().equals("OFF")) {
					handler.close();
					parentLogger.removeHandler(handler);
				}
				else {
				
					try {
	
						// Without the variable, logs go to the current working directory.
						String logDirectoryPath = System.getenv("CAF_APP_LOG_DIR");
						if (logDirectoryPath == null) {
							logDirectoryPath = Paths.get(".").toAbsolutePath().normalize().toString();
							System.out.println("Setting the logging directory to (Missing CAF_APP_LOG_DIR env variable): " + logDirectoryPath);
						}
	
						String logFileName = logParam.getLogFileName();
						File logDirectory = new File(logDirectoryPath);
						
						// If this is not a directory, the old file handler stays.
						if (logDirectory.isDirectory()) {
							String pathPattern = logDirectoryPath + File.separatorChar + logFileName;
						
							// Parsed before the file is opened, so a bad level leaves no file open.
							Level fileLevel = Level.parse(logParam.getLogLevelFile());
							FileHandler mFileHandler = new FileHandler(pathPattern, defaultLogSize, defaultFileLimit, appendToFile);
							mFileHandler.setLevel(fileLevel);
							mFileHandler.setFormatter(new SimpleFormatter());
							handler.close();
							parentLogger.removeHandler(handler);
						    parentLogger.addHandler(mFileHandler);
						}
						else {
							System.out.println("Could not customize filehandler logger as the log directory does not exist, keeping the current one : " + logDirectory);
						}
					} catch (Exception e) {
						System.out.println("Could not customize filehandler logger, keeping the current one : " + e);
					} 
				}
			}
		}
	}

}
