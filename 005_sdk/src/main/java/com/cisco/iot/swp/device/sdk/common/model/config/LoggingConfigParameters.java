package com.cisco.iot.swp.device.sdk.common.model.config;

/**
 * DTO object to hold the Logging config parameters
 */
public class LoggingConfigParameters {
    /**
     * CreateCustomLogger compares both level strings to "OFF" and otherwise hands them to
     * Level.parse. They must therefore be non-null and valid java.util.logging level names or
     * numbers.
     */
    private String logFileName;
    private String logLevelFile;
    private String logLevelConsole;

    /** Get the name of the log file
     * @return the name of the log file
     */
    public String getLogFileName() {
        return logFileName;
    }

    /** Sets the name of the log file
     * @param logFileName - name of the log file
     */
    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    /** Gets the level for the file logger
     * @return the log level for the file logger
     */
    public String getLogLevelFile() {
        return logLevelFile;
    }

    /** Set the level for the file logger
     * @param logLevelFile - the log level for file logger
     */
    public void setLogLevelFile(String logLevelFile) {
        this.logLevelFile = logLevelFile;
    }

    /** Gets the level for the console logger
     * @return the log level for console logger
     */
    public String getLogLevelConsole() {
        return logLevelConsole;
    }

    /**Set the level for the console logger
     * @param logLevelConsole - the log level for console logger
     */
    public void setLogLevelConsole(String logLevelConsole) {
        this.logLevelConsole = logLevelConsole;
    }
}
