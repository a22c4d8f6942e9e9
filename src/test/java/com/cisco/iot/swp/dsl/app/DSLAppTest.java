/*
 * Runs DSLApp.main end to end on temporary files passed as -r, -d and -o. The expected output
 * shows the rules file name first, then each data line echoed with its result count, then the
 * actions that line produced. The comment line and the blank line in the data produce no output.
 */
package com.cisco.iot.swp.dsl.app;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;

public class DSLAppTest {

    @Test
    public void writesObservationsAndActionsToTheOutputFile() throws Exception {
        Path dir = Files.createTempDirectory("dslapp");
        Path rules = Files.write(dir.resolve("hot.rules"), Arrays.asList(
                "# alarm when hot",
                "WHEN pump.t > 50 THEN {",
                "    SEND \"hot \" + pump.t TO \"cloud\" TOPIC \"/alarm\" AS BATCH;",
                "}"));
        // Each observation line is asset;number;JSON, the same shape the AMQP source produces.
        Path data = Files.write(dir.resolve("data.txt"), Arrays.asList(
                "-- a comment line",
                "pump;0;{\"t\":40}",
                "",
                "pump;0;{\"t\":60}"));
        Path out = dir.resolve("out.txt");

        DSLApp.main(new String[] {"-r", rules.toString(), "-d", data.toString(), "-o", out.toString()});

        // Only t 60 exceeds 50, so only the second line gives one action, and AS BATCH shows as
        // BATCHMODE:true.
        assertEquals(Arrays.asList(
                "RulesFile:hot.rules",
                "pump;0;{\"t\":40}",
                "Results:0",
                "pump;0;{\"t\":60}",
                "Results:1",
                "ACTION:\"SEND\" DEST:cloud TOPIC:/alarm DATA:hot 60 BATCHMODE:true"),
                Files.readAllLines(out));
    }
}
