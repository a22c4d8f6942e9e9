/*
 * Command-line driver that reads a rules file, parses it once into a tree, and then evaluates each
 * observation line from a file or AMQP data source against that tree using a RuleProcessor. main
 * parses the options, sets the log level, builds the data source through getDataSource and passes
 * control to processData, which runs the loop. processData creates the state containers, and every
 * observation in a run shares them, so each evaluation sees the values left by earlier ones.
 * Resulting actions are logged. When an output file is given, they are also written through the
 * shared outputWriter, which processData closes and a shutdown hook closes if it is still open.
 */
package com.cisco.iot.swp.dsl.app;

import com.cisco.iot.swp.dsl.app.impl.DataSourceException;
import com.cisco.iot.swp.dsl.app.impl.DslAppAmqpDataSource;
import com.cisco.iot.swp.dsl.app.impl.DslAppFileDataSource;
import com.cisco.iot.swp.dsl.eval.RuleProcessor;
import com.cisco.iot.swp.dsl.state.DataObjects;
import com.cisco.iot.swp.dsl.state.DataTimeSeries;
import com.cisco.iot.swp.dsl.state.DataValues;
import com.cisco.iot.swp.dsl.state.IObjectsContainer;
import com.cisco.iot.swp.dsl.state.ITimeSeriesContainer;
import com.cisco.iot.swp.dsl.state.IValuesContainer;
import com.cisco.iot.swp.dsl.utils.Action;
import com.cisco.iot.swp.dsl.utils.RuleProcessorException;
import com.cisco.iot.swp.dsl.utils.RuleProcessorRuntimeException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.ini4j.Profile;
import org.ini4j.Wini;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sample DSL App executable to test the DC DSL grammar and rules processing functionality.
 *
 */
public class DSLApp {


    /**
     * Shared Gson parser that processDataAgainstRules uses to turn each observation's payload
     * field into a JsonObject.
     */
    private static JsonParser jsonParser = new JsonParser();
    /**
     * Each option list holds the short name, long name and help text at indexes 0, 1 and 2; main
     * and the option helpers read them by index.
     */
    private static List<String> rulesOptions = Arrays.asList("r", "rule-file", "name of rules file(absolute path)");
    private static List<String> dataOptions = Arrays.asList("d", "data-file", "name of data file(absolute path)");
    private static List<String> helpOptions = Arrays.asList("h", "help", "help on using the jar file");
    private static List<String> logOptions = Arrays.asList("l", "log-level", "loglevels: trace, debug, info, warn, error");
    private static List<String> amqpOptions = Arrays.asList("a", "amqp-file", "name of AMQP config file(absolute path)");

    private static List<String> outputOptions = Arrays.asList("o", "output", "Optional output");

    /**
     * Command shown in the help text whenever options are missing, fail to parse, or -h is given.
     */
    private static String APP_EXE_NAME = "java -jar iot-state-processing-dsl-<version>-all.jar";
    /**
     * Created by main only after LOG_LEVEL has been set from -l; parseFile and the other helpers
     * log through it, so they must run after main assigns it.
     */
    private static Logger logger = null;

    /**
     * Source chosen by getDataSource; null means neither -d nor -a produced a usable source.
     */
    private static IDslAppDataSource appDataSource = null;

    /**
     * Non-null only while processData runs with -o; writeOutput does nothing when it is null, and
     * both processData's finally block and the shutdown hook close it.
     */
    private static BufferedWriter outputWriter = null;

    /**
     * @param args commandline arguments
     */
    public static void main(String[] args) {

        // Only -h takes no argument; the other five options each expect a value.
        Options options = new Options();
        options.addOption(rulesOptions.get(0), rulesOptions.get(1), true, rulesOptions.get(2));
        options.addOption(dataOptions.get(0), dataOptions.get(1), true, dataOptions.get(2));
        options.addOption(logOptions.get(0), logOptions.get(1), true, logOptions.get(2));
        options.addOption(helpOptions.get(0), helpOptions.get(1), false, helpOptions.get(2));
        options.addOption(outputOptions.get(0), outputOptions.get(1), true, outputOptions.get(2));
        options.addOption(amqpOptions.get(0), amqpOptions.get(1), true, amqpOptions.get(2));


        CommandLine cmdLineOptions = null;
        HelpFormatter formatter = new HelpFormatter();

        DefaultParser defaultParser = new DefaultParser();
        try {
            cmdLineOptions = defaultParser.parse(options, args);
        } catch (ParseException e) {
            logger = LoggerFactory.getLogger(DSLApp.class);
            logger.error("err='Could not parse the command line options',errMessage={}", e.getMessage());
            formatter.printHelp(APP_EXE_NAME, options);
            return;
        }

        // Help takes precedence over every other option: the run stops before the rules file is
        // even checked.
        if (cmdLineOptions.hasOption(helpOptions.get(0))) {
            formatter.printHelp(APP_EXE_NAME, options);
            return;
        }

        String rulesFile = getCommandlineOption(cmdLineOptions, rulesOptions);

        // -r is the only required option; without it the help text is printed and nothing runs.
        if (rulesFile == null) {
            formatter.printHelp(APP_EXE_NAME, options);
            return;
        }

        String logLevel = getCommandlineOption(cmdLineOptions, logOptions);

        // LOG_LEVEL is set as a system property before the logger below is first obtained on this
        // path.
        if (logLevel != null) {
            System.setProperty("LOG_LEVEL", logLevel);
        }
        logger = LoggerFactory.getLogger(DSLApp.class);

        // Returns null when neither -d nor -a is given, when the given value is empty, or when the
        // source fails to initialize.
        appDataSource = getDataSource(cmdLineOptions);

        if (appDataSource == null) {
            logger.error("err='Could not initialize the data source for the application'");
            formatter.printHelp(APP_EXE_NAME, options);
            return;
        }

        // The hook closes outputWriter only if processData has not already closed and cleared it,
        // for example when the JVM is stopped mid-run or processData returned early after a rules
        // parse error.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                if (outputWriter != null) {
                    try {
                        logger.info("msg='Closing the output file.'");
                        outputWriter.close();
                    } catch (IOException e) {
                        logger.error("err='Error closing the output file', errMessage={},errStack={}", e.getMessage(), e);
                    }
                }
            }
        });


        logger.info("msg='Running DSL processor with rules-file={} data-source={} loglevel={}'", rulesFile, appDataSource.toString(), logLevel);

        // Null when -o is absent, in which case results are only logged.
        String outPutfile = getCommandlineOption(cmdLineOptions, outputOptions);

        processData(rulesFile, appDataSource, outPutfile);
    }

    /**
     * Evaluates <i>observation</i> against the rules in <i>rulesTree</i> and returns the set of actions <i>actions</i>
     *
     * @param ruleProcessor      rule processor object
     * @param currentState       data object holding the current values of values
     * @param prevState          data object holding the previous values of values
     * @param tsState            data object holding the current values of inputs
     * @param conditionsState    data object holding current values of conditions
     * @param rulesTree          Parsed tree of data against rules
     * @param observation        input data string - 1 record
     * @return actions           data object holding all the actions returned by evaluating the rules in <i>rulesTree</i>
     */
    public static List<Action> processDataAgainstRules(RuleProcessor ruleProcessor, IValuesContainer currentState, 
                                                          IValuesContainer prevState, ITimeSeriesContainer tsState,
                                                          IObjectsContainer conditionsState,
                                                          ParseTree rulesTree, String observation) {

        // Starts at zero so that if splitting fails before the delay field is read, the sleep
        // below waits no time.
        String sleep = "0";
        // Stays this empty list when evaluation throws, so callers always get a non-null result.
        List<Action> actions = Collections.emptyList();
        try {


            // Observations are semicolon-separated: asset name, delay in milliseconds, then a JSON
            // object; e.g. pump1;250;{"t":3} gives asset pump1, a 250 ms pause and payload
            // {"t":3}.
            String[] parts = observation.split(";");
            String assetName = parts[0];
            sleep = parts[1];

            String payload = parts[2];

            // Throws if the payload is not a JSON object; the catch below logs it and the empty
            // action list is returned.
            JsonObject obsvJsonObj = jsonParser.parse(payload).getAsJsonObject();

            /*
            Adding metadata fields for generating actions
             */
            JsonObject metaDataJsonObj = new JsonObject();
            // The asset name reaches the rule processor as a separate metadata JSON string rather
            // than inside the observation payload.
            metaDataJsonObj.addProperty("asset_name", assetName);

            actions = ruleProcessor.processMessage(currentState, prevState, tsState, conditionsState,
                    rulesTree, obsvJsonObj.toString(), metaDataJsonObj.toString());

        } catch (Exception e) {
            // do not exit on errors in rules evaluation
            logger.error("err='Run.java/main: Not able to evaluating rule list - exiting',errMessage={},errStack={}", e.getMessage(), e);
        }

        try {
            // The pause runs even when evaluation failed, pacing the feed line by line; a
            // non-numeric delay field is logged and the pause is skipped.
            Thread.sleep(Integer.parseInt(sleep));
        } catch (NumberFormatException | InterruptedException e) {
            // do not exit on errors in rules evaluation
            logger.error("err='Run.java/main: Not able to evaluating rule list - exiting',errMessage={},errStack={}", e.getMessage(), e);
        }

        return actions;
    }
    
    /**
     * Runs the whole session: opens the optional output, parses the rules once, then evaluates
     * each observation from the source until getDataItem returns null.
     */
    private static void processData(String rulesFile, IDslAppDataSource appDataSource, String outPutfile) {
        // Opened before the rules are read, so a bad output path stops the run with a runtime
        // exception before any work is done.
        outputWriter = initBufferedWriter(outPutfile);


        // Read the rules file and parse it to a tree
        ParseTree rulesTree = null;
        try {
            String ruleString = new String(Files.readAllBytes(Paths.get(rulesFile)));

            logger.debug("msg='Rules file parsed succesfully {}'", ruleString);
            rulesTree = RuleProcessor.getRuleTree(ruleString);
            logger.trace("msg='Rules file parsed succesfully'");
        } catch (IOException e) {
            logger.error("err='Error reading data/rules file',errMessage={},errStack={}", e.getMessage(), e);
            // An unreadable rules file aborts with an unchecked exception, while a grammar error
            // below just returns; in that case the output file stays open until the shutdown hook
            // closes it.
            throw new RuleProcessorRuntimeException("Error reading data/rules file" + e.getMessage());
        } catch (RuleProcessorException e) {
            logger.error("err='Error parsing data/rules file',errMessage={},errStack={}", e.getMessage(), e);
            return;
        }

        // Created once and passed to every processDataAgainstRules call, so state from one
        // observation carries into the next.
        IValuesContainer currentState = new DataValues();
        IValuesContainer prevState = new DataValues();

        ITimeSeriesContainer tsState = new DataTimeSeries();


        IObjectsContainer conditionsState = new DataObjects();


        // Initialize the rules processor
        RuleProcessor ruleProcessor = new RuleProcessor();


        // Process the observation
        List<Action> actions = null;

        try {
            Path ruleFilePath = Paths.get(rulesFile);
            // The first output line names only the file, not its directory, e.g.
            // RulesFile:rules.dsl.
            writeOutput("RulesFile:" + ruleFilePath.getFileName().toString());


            String observation = null;
            while ((observation = appDataSource.getDataItem()) != null) {
                // Empty lines and lines starting with -- are skipped with no evaluation and no
                // output.
                if (observation.isEmpty() ||
                        observation.startsWith("--")) {
                    continue;
                }

                actions = processDataAgainstRules(ruleProcessor, currentState, prevState, tsState, conditionsState,
                        rulesTree, observation);

                // The list is non-null even when evaluation failed, so such lines are still
                // recorded, with Results:0.
                dumpActions(observation, actions);
            }
        } catch (IOException e) {
            logger.error("err='Error processing rules and writing the output',errMessage={},errStack={}", e.getMessage(), e);

        } finally {
            // Closing here and setting the field to null keeps the shutdown hook from closing it a
            // second time.
            if (outputWriter != null) {
                try {
                    logger.info("msg='Closing the output file.'");
                    outputWriter.close();
                    outputWriter = null;
                } catch (IOException e) {
                    logger.error("err='Error closing the output file', errMessage={},errStack={}", e.getMessage(), e);
                }
            }
        }

        return;
    }


    /**
     * Flushes after every line so that output already written survives an abrupt exit; without -o
     * the call does nothing.
     */
    private static void writeOutput(String message) throws IOException {
        if (outputWriter != null) {
            outputWriter.write(message);
            outputWriter.newLine();
            outputWriter.flush();
        }
    }

    /**
     * Returns the option's value, or null when the option was not given on the command line.
     */
    private static String getCommandlineOption(CommandLine cmdLineOptions, List<String> optionStr) {
        String resultStr = null;
        if (cmdLineOptions.hasOption(optionStr.get(0))) {
            resultStr = cmdLineOptions.getOptionValue(optionStr.get(0));
        } else if (cmdLineOptions.hasOption(optionStr.get(1))) {
            resultStr = cmdLineOptions.getOptionValue(optionStr.get(0));
        }

        return resultStr;
    }

    /**
     * True when either the short or the long name was given, whatever its value.
     */
    private static boolean hasCommandlineOption(CommandLine cmdLineOptions, List<String> optionStr) {
        boolean result = false;
        if (cmdLineOptions.hasOption(optionStr.get(0)) || cmdLineOptions.hasOption(optionStr.get(1))) {
            result = true;
        }

        return result;
    }

    /**
     * Files.newBufferedWriter creates the file or truncates an existing one, so each run
     * overwrites earlier output; a path that cannot be opened becomes a
     * RuleProcessorRuntimeException.
     */
    private static BufferedWriter initBufferedWriter(String outPutfile) {
        outputWriter = null;
        if (outPutfile != null) {
            logger.info("outPutfile\uff1d{}", outPutfile);
            try {
                outputWriter = Files.newBufferedWriter(Paths.get(outPutfile));
            } catch (IOException e) {
                logger.error("err='Could not open the output file mentioned for writing',errMessage={},errStack={}",
                        e.getMessage(), e);
                throw new RuleProcessorRuntimeException("Could not open the output file mentioned for writing" + e.getMessage());
            }
        }
        return outputWriter;
    }

    /**
     * Writes one block per observation: the raw observation line, Results:N, then one ACTION line
     * per action, with BATCHMODE appended only for actions whose batch mode is true; e.g. two
     * actions give four lines.
     */
    private static void dumpActions(String observation, List<Action> actions) throws IOException {

        /* Generated Output Format Starts */
        writeOutput(observation);
        writeOutput("Results:" + actions.size());
        if (!actions.isEmpty()) {

            for (Action action : actions) {
                if (action.getBatchMode()) {
                    writeOutput(MessageFormat.format("ACTION:{0} DEST:{1} TOPIC:{2} DATA:{3} BATCHMODE:{4}",
                            action.getActionType(),
                            action.getEndPoint(),
                            action.getTopic(),
                            action.getPayload(),
                            action.getBatchMode()));
                    logger.info("msg='ACTION:{} DEST:{} TOPIC:{} DATA:{} BATCHMODE:{}'",
                            action.getActionType(),
                            action.getEndPoint(),
                            action.getTopic(),
                            action.getPayload(),
                            action.getBatchMode());
                } else {
                    writeOutput(MessageFormat.format("ACTION:{0} DEST:{1} TOPIC:{2} DATA:{3}",
                            action.getActionType(),
                            action.getEndPoint(),
                            action.getTopic(),
                            action.getPayload()));
                    logger.info("msg='ACTION:{} DEST:{} TOPIC:{} DATA:{}'",
                            action.getActionType(),
                            action.getEndPoint(),
                            action.getTopic(),
                            action.getPayload());
                }
            }
        } else {
            logger.info("msg='No actions to send/execute'");
        }
        /* Generated Output Format Ends */

    }

    /* Factory method to return the data source used by the App
     *
     */
    private static IDslAppDataSource getDataSource(CommandLine cmdLineOptions) {
        // A data file takes precedence: -a is consulted only when -d is absent.
        IDslAppDataSource appDataSource = null;

        if (hasCommandlineOption(cmdLineOptions, dataOptions)) {
            logger.info("msg='Using data file as source for sample data to be fed into the DSL application'");
            String dataFile = getCommandlineOption(cmdLineOptions, dataOptions);
            // An empty or missing value leaves the source null, which main reports as a failed
            // initialization.
            if (dataFile != null && !dataFile.isEmpty()) {
                try {
                    appDataSource = new DslAppFileDataSource(dataFile);
                    appDataSource.init();
                } catch (DataSourceException e) {
                    logger.info("err='Failed to initialize the data soure due to : {}'", e.getMessage());
                    return null;
                }
            }
        } else if (hasCommandlineOption(cmdLineOptions, amqpOptions)) {
            logger.info("msg='Using AMQP broker as source for sample data to be fed into the DSL application'");
            String amqpConfigFile = getCommandlineOption(cmdLineOptions, amqpOptions);
            if (amqpConfigFile != null && !amqpConfigFile.isEmpty()) {
                try {
                    // The ini file is flattened into section.key properties before the AMQP source
                    // is built from them.
                    Properties props = parseFile(amqpConfigFile);
                    appDataSource = new DslAppAmqpDataSource(props);
                    appDataSource.init();
                } catch (DataSourceException | IOException e) {
                    logger.info("err='Failed to initialize the data soure due to : {}'", e.getMessage());
                    return null;
                }
            }
        }

        return appDataSource;
    }

    /**
     * Parse a java 'ini' format file into program a JAVA Properties object
     *
     * @param configFileName file containing key-value pairs in ini format
     * @return java Properties objects holding the key value pairs from the ini file
     * @throws IOException if the ini file cannot be read or parsed
     */
    public static Properties parseFile(String configFileName) throws IOException {
        // Each key is prefixed with its section name, e.g. host=broker under [amqp] becomes
        // amqp.host; this logs through the shared logger, so main must have created it first.
        File configIniFile = new File(configFileName);

        Wini ini = new Wini(configIniFile);

        Properties props = new Properties();

        for (Map.Entry<String, Profile.Section> secEntry : ini.entrySet()) {
            Profile.Section section = secEntry.getValue();
            for (Map.Entry<String, String> configItems : section.entrySet()) {
                logger.debug("Config: " + section.getName() + "." + configItems.getKey() + "=" + configItems.getValue());
                props.setProperty(section.getName() + "." + configItems.getKey(), configItems.getValue());
            }
        }

        return props;

    }

    private void DSLApp() {

    }

}
