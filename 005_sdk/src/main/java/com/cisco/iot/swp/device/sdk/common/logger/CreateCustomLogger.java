package com.cisco.iot.swp.device.sdk.common.logger;

import com.cisco.iot.swp.device.sdk.common.model.config.LoggingConfigParameters;
import com.cisco.iot.swp.device.sdk.common.utils.ConfigHelper;

import java.io.File;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** Customizes the console and file handlers of the root logger, using the specified configuration. 
 */
public class CreateCustomLogger {
    /**
     * Reconfigures only handlers already on the root logger. A console level of "OFF" drops the
     * console handler. Each file handler is closed, and unless the file level is "OFF" it is
     * replaced by one under CAF_APP_LOG_DIR. No handler of a type that is absent is ever added.
     */
    public static void changeLogger(Properties prop) {
        //Get config logging parameters
        LoggingConfigParameters logParam = ConfigHelper.getLoggingParameters(prop);
        
        //Simple format for logging messages with added day and time layout
        String logFormat = "%1$tb %1$td, %1$tY %1$tl:%1$tM:%1$tS %1$Tp %2$s %4$s: %5$s%n";

        //Default logfile size limit in bytes
        int defaultLogSize = 1 * 1024 * 1024;
        
        //Default number of log files
        int defaultFileLimit = 3;
        
        //Default mode for file appending
        boolean appendToFile = true;

        // modify the simple log format with new line setting
        System.setProperty("java.util.logging.SimpleFormatter.format", logFormat);

        // Gets the parent logger
        Logger parentLogger = LogManager.getLogManager().getLogger("");

        //Change console logging
        Handler[] handlers = parentLogger.getHandlers();

        // iterate through available handlers to find console handler class and change parameters
        for (int i = 0; i < handlers.length; i++) {
            // getHandlers returns an array, so removing handlers inside this loop does not disturb
            // the iteration.
            final Handler handler = handlers[i];

            if (handler instanceof ConsoleHandler) {
                // set log level
                if (logParam.getLogLevelConsole().equals("OFF")) {
                    parentLogger.removeHandler(handler);
                } else {
                    // Level.parse accepts level names or numbers; an unknown value throws
                    // IllegalArgumentException, which is not caught here.
                    handler.setLevel(Level.parse(logParam.getLogLevelConsole()));
                }
            } // ConsoleHandler

            // find file handler class and change parameters
            if (handler instanceof FileHandler) {
                // The old handler is closed and removed when the file level is OFF, and else only
                // once a new one is made, so a failure keeps the old one.
                if (logParam.getLogLevelFile().equals("OFF")) {
                    handler.close();
                    parentLogger.removeHandler(handler);
                } else {
                    try {
                            // If the variable is unset, getenv returns null and new File(null)
                            // throws NullPointerException, which the catch below prints.
                            String logDirectoryPath = System.getenv("CAF_APP_LOG_DIR");
                            String logFileName = logParam.getLogFileName();
                            File logDirectory = new File(logDirectoryPath);
                            if (logDirectory.isDirectory()) {
                                String pathPattern = logDirectoryPath + File.separatorChar + logFileName;
                                // Rotates over 3 files of up to 1 * 1024 * 1024 = 1,048,576 bytes
                                // each, appending to existing files on restart.
                                Level fileLevel = Level.parse(logParam.getLogLevelFile());
                                FileHandler mFileHandler = new FileHandler(pathPattern, defaultLogSize, defaultFileLimit, appendToFile);
                                // set log level
                                mFileHandler.setLevel(fileLevel);
                                mFileHandler.setFormatter(new SimpleFormatter());
                                handler.close();
                                parentLogger.removeHandler(handler);
                                parentLogger.addHandler(mFileHandler);
                            } else {
                                // Reported on standard output, not through the logger being
                                // reconfigured.
                                System.out.println("Could not customize filehandler logger as the log directory does not exist, keeping the current one : " + logDirectory);
                            }
                    } catch(Exception e) {
                        System.out.println("Could not customize filehandler logger, keeping the current one : " + e);
                    }
                }
             }
        }
    }
}
