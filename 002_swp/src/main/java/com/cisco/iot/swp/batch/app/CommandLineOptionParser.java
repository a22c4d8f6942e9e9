package com.cisco.iot.swp.batch.app;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Reads the gateway app's options with commons-cli.
 */
public class CommandLineOptionParser {

	private static final String APP_EXE_NAME = "java -cp iot-state-processing-dsl-<version>-all.jar "
			+ BatchManagerSampleAppHBRRS232.class.getName();

	private CommandLineOptionParser() {
	}

	/**
	 * Prints the usage and throws IllegalArgumentException when the command line is not valid,
	 * for example without the required configuration file.
	 */
	public static ApplicationCommandLineOptions readOptionsFromCommandLine(String[] args) {
		Options options = new Options();
		options.addOption(Option.builder("c").longOpt("config-file").hasArg().required()
				.desc("INI configuration file of the gateway").build());
		options.addOption("s", "send-to-cloud", false, "publish to the MQTT broker (otherwise messages are only logged)");
		try {
			CommandLine cmdLine = new DefaultParser().parse(options, args);
			return new ApplicationCommandLineOptions(cmdLine.getOptionValue("c"), cmdLine.hasOption("s"));
		} catch (ParseException e) {
			new HelpFormatter().printHelp(APP_EXE_NAME, options);
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
