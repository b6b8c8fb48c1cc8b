package com.dratafen.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The start through CM.main, the debug option and the debug converter.
 */
public class CMStartTest {

    private static CMProcess run(String home, String... args) throws Exception {
        CMProcess cm = new CMProcess("com.dratafen.cm.CM", home, args);
        try {
            cm.exit();
            return cm;
        } finally {
            cm.destroy();
        }
    }

    @Test
    public void optionReplacesItsDefaultAndAnUnknownFunctionIsReported() throws Exception {
        String err = run(".", "-jp_function=profiling").stderr();
        assertTrue(err, err.contains("Error: Unknown function \"profiling\""));
    }

    @Test
    public void leftOverArgumentEndsTheCMWithStatus1() throws Exception {
        CMProcess cm = run(".", "-jp_function=performance", "extra", "-jp_unknown=1");
        assertEquals(1, cm.exit());
        String err = cm.stderr();
        assertTrue(err, err.contains("Unrecognized parameter: extra"));
        assertTrue(err, err.contains("Unrecognized parameter: -jp_unknown=1"));
    }

    @Test
    public void missingHomeIsReported() throws Exception {
        String err = run(null, "-jp_function=performance").stderr();
        assertTrue(err, err.contains("Error: The dratafen.home system property is not set."));
    }

    @Test
    public void licenceCheckRefusesAndTheCMEnds() throws Exception {
        CMProcess cm = run(".", "-jp_function=coverage");
        assertEquals(0, cm.exit());
        String err = cm.stderr();
        assertTrue(err, err.contains("Error: No valid licence was found"));
        assertFalse(err, err.contains("License validation failed"));
    }

    @Test
    public void debugOptionShowsTheFineRecordsOfTheCMLog() throws Exception {
        String err = run(".", "-jp_function=memory", "-jp_debug=cm:2").stderr();
        assertTrue(err, err.contains("FINE: License validation failed with errors:"));
        assertTrue(err, err.contains("FINE: No licence server can be reached here"));
        assertFalse(err, err.contains("FINER:"));
    }

    @Test
    public void converterPrintsEachArgumentWithItsConvertedForm() {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            CMLog.main(new String[] {"cm(msg1:2,agent):3", "agent:2,cm(msg:x)", "msg:2"});
        } finally {
            System.setOut(out);
        }
        assertEquals("cm(msg1:2,agent):3 -> cm:FINER,msg1:FINE,agent:FINER\n"
            + "agent:2,cm(msg:x) -> cm:INFO,msg:OFF\n"
            + "msg:2 -> null\n", bytes.toString());
    }
}
