/*
 * Times rule evaluation by parsing the rules file once with the generated lexer and parser and
 * reading every line of the data file. It also builds the payload and asset-name metadata JSON
 * strings for each line ahead of time. Only the repeated processMessage loop is timed: it runs the
 * whole data set repeat times against one set of state containers that persists across all passes.
 * The total message count and the elapsed milliseconds are logged at the end. Unlike DSLApp, it
 * skips no lines and applies no delay.
 */
package com.cisco.iot.swp.dsl.app;

import com.cisco.iot.swp.dsl.antlr4.IotDcDslLexer;
import com.cisco.iot.swp.dsl.antlr4.IotDcDslParser;
import com.cisco.iot.swp.dsl.eval.RuleProcessor;
import com.cisco.iot.swp.dsl.state.DataObjects;
import com.cisco.iot.swp.dsl.state.DataTimeSeries;
import com.cisco.iot.swp.dsl.state.DataValues;
import com.cisco.iot.swp.dsl.state.IObjectsContainer;
import com.cisco.iot.swp.dsl.state.ITimeSeriesContainer;
import com.cisco.iot.swp.dsl.state.IValuesContainer;
import com.cisco.iot.swp.dsl.utils.RuleProcessorException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.antlr.v4.runtime.ANTLRFileStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sample DSL App executable to test the DC DSL grammar and rules processing functionality.
 *
 */
public class DSLPerfTest {


    private static JsonParser jsonParser = new JsonParser();
    private static List<String> rulesOptions = Arrays.asList("r", "rule-file", "name of rules file(absolute path)");
    private static List<String> dataOptions = Arrays.asList("d", "data-file", "name of data file(absolute path)");
    private static List<String> logOptions = Arrays.asList("l", "log-level", "loglevels: trace, debug, info, warn, error");
    /**
     * -i gives the number of passes over the data; a missing or non-integer value falls back to
     * DEFAULT_REPEAT.
     */
    private static List<String> repeatOptions = Arrays.asList("i", "iteration", "number of iterations");

    private static List<String> outputOptions = Arrays.asList("o", "output", "Optional output");


    private static String APP_EXE_NAME = "java -jar iot-state-processing-dsl-all-0.1-SNAPSHOT.jar";
    static Logger logger = null;

    private static final int DEFAULT_REPEAT = 500;


    /**
     * @param args commandline arguments
     */
    public static void main(String[] args) {

        Options options = new Options();
        options.addOption(rulesOptions.get(0), rulesOptions.get(1), true, rulesOptions.get(2));
        options.addOption(dataOptions.get(0), dataOptions.get(1), true, dataOptions.get(2));
        options.addOption(logOptions.get(0), logOptions.get(1), true, logOptions.get(2));

        options.addOption(outputOptions.get(0), outputOptions.get(1), true, outputOptions.get(2));
        options.addOption(repeatOptions.get(0), repeatOptions.get(1), true, repeatOptions.get(2));

        CommandLine cmdLineOptions = null;


        try {
            DefaultParser defaultParser = new DefaultParser();
            cmdLineOptions = defaultParser.parse(options, args);
        } catch (ParseException e) {
            logger = LoggerFactory.getLogger(DSLPerfTest.class);
            logger.error("err='Could not parse the command line options',errMessage={},errStack={}",
                    e.getMessage(), e.getStackTrace());
            return;
        }

        HelpFormatter formatter = new HelpFormatter();


        String rulesFile = getCommandlineOption(cmdLineOptions, rulesOptions);
        String dataFile = getCommandlineOption(cmdLineOptions, dataOptions);
        String repeatStr = getCommandlineOption(cmdLineOptions, repeatOptions);
        int repeat;
        try {
            // Integer.parseInt(null) also throws, so omitting -i lands in the catch as well.
            repeat = Integer.parseInt(repeatStr);
        } catch(Exception ex) {
            // the logger is not created yet at this point
            if (logger != null) {
                logger.debug("Failed to parse the integer string {} , errStack {}", ex.getMessage(), ex);
            }
            repeat = DEFAULT_REPEAT;
        }
        String logLevel = getCommandlineOption(cmdLineOptions, logOptions);

        if (logLevel != null) {
            System.setProperty("LOG_LEVEL", logLevel);
        }
        logger = LoggerFactory.getLogger(DSLPerfTest.class);

        // Both -r and -d are required here, and the process exits with status 1 instead of
        // returning.
        if (rulesFile == null || dataFile == null) {
            formatter.printHelp(APP_EXE_NAME, options);
            System.exit(1);
        }

        logger.info("msg='Performance Test: Running DSL processor with rules-file={} data-file={} loglevel={}'",
                rulesFile, dataFile, logLevel);

        List<String> lines = null;
        /*
         * Read the rules file and parse it to a tree
         */
        ParseTree rulesTree = null;
        try {
            // The data lines are read before the rules are parsed; an IOException from either
            // exits with status 1.
            lines = Files.readAllLines(Paths.get(dataFile));
            // Builds the tree directly with the generated grammar classes rather than through
            // RuleProcessor.getRuleTree.
            IotDcDslLexer lexer = new IotDcDslLexer(new ANTLRFileStream(rulesFile));
            IotDcDslParser parser = new IotDcDslParser(new CommonTokenStream(lexer));
            rulesTree = parser.parse();

            logger.trace("msg='Rules file parsed succesfully'");
        } catch (IOException e) {
            logger.error("err='Error reading data/rules file',errMessage={},errStack={}", e.getMessage(), e);
            System.exit(1);
        }

        IValuesContainer currentState = new DataValues();
        IValuesContainer prevState = new DataValues();
        ITimeSeriesContainer tsState = new DataTimeSeries();
        IObjectsContainer conditionsState = new DataObjects();

        /*
         * Initialize the rules processor
         */
        RuleProcessor ruleProcessor = new RuleProcessor();

        /*
         * Process the observation
         */
        int counter = 0;
        long startTs, endTs;
        try {
            ArrayList<String> jsonObjStrs = new ArrayList<String>();
            ArrayList<String> metaJsonObjStrs = new ArrayList<String>();

            // Every data line must have at least three semicolon-separated fields; the second, the
            // delay field used by DSLApp, is ignored here.
            for (String observation : lines) {
                String[] parts = observation.split(";");
                String assetName = parts[0];

                String payload = parts[2];
                jsonObjStrs.add(jsonParser.parse(payload).getAsJsonObject().toString());
                /*
                Adding metadata fields for generating actions
                 */
                JsonObject metaDataJsonObj = new JsonObject();
                metaDataJsonObj.addProperty("asset_name", assetName);
                metaJsonObjStrs.add(metaDataJsonObj.toString());
            }

            // Timing starts after all JSON parsing, so only rule evaluation is measured.
            startTs = System.currentTimeMillis();

            // counter ends at repeat times the line count, failed messages included; e.g. 4 lines
            // and 500 passes give 2000.
            for (int k = 0; k < repeat; k++) {
                for (int j = 0; j < jsonObjStrs.size(); j++) {
                    try {
                        ruleProcessor.processMessage(currentState, prevState, tsState, conditionsState,
                                rulesTree, jsonObjStrs.get(j), metaJsonObjStrs.get(j));

                    } catch (RuleProcessorException e) {
                        // A failed message is logged at debug level and the run continues with the
                        // next one.
                        logger.debug("Failed to process the message due to {} , errStack {}", e.getMessage(), e);
                    }
                    counter++;

                }
            }

        } finally {

            endTs = System.currentTimeMillis();

        }
        // Logged at error level, the highest slf4j level, so the result appears with any of the -l
        // levels listed.
        logger.error("err='total time taken to process all {} msgs is {} ms'", counter, (endTs - startTs));


    }


    /**
     * Returns the option's value, or null when the option was not given.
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

    private DSLPerfTest() {

    }

}
