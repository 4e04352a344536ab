/*
 * Tests drive TestLuaJ.main by passing it the names of demo methods and checking what those demos
 * print to standard output. The run helper redirects System.out into an in-memory buffer for one
 * call and then restores it. Because the output contains identity hash codes and timings, most
 * tests match only a prefix, a suffix or a fragment. One test calls the hyperbolic Lua module
 * directly through standard globals.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;

import org.junit.Test;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.lib.jse.JsePlatform;

public class TestLuaJTest {

    /** Runs main with the given test method names and returns what it printed. */
    private static String run(String... names) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once, so the buffer is complete when it
        // is read.
        System.setOut(new PrintStream(printed, true));
        try {
            // Exceptions from main still propagate after System.out is restored; outputToFile
            // relies on this to see the InvocationTargetException.
            TestLuaJ.main(names);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void noArgumentPrintsTraceback() throws Exception {
        // With no names given, main is expected to print a Lua stack traceback.
        assertTrue(run().startsWith("stack traceback:"));
    }

    @Test
    public void helloWorld() throws Exception {
        assertEquals("hello,world!\n", run("testHelloWorld"));
    }

    @Test
    public void objectFieldsAndMethods() throws Exception {
        String printed = run("testObject");
        // Object.toString prints the class name, then @, then a hash code, so only the prefix is
        // stable.
        assertTrue(printed, printed.startsWith("Student@"));
        assertTrue(printed, printed.contains("\nstudent variable\nnil\n"));
        // func prints its line and returns the id 1; method prints its line and returns the name
        // alice.
        assertTrue(printed, printed.endsWith("In Student func\n1\nIn Student method\nalice\n"));
    }

    @Test
    public void loadFromFile() throws Exception {
        assertEquals("hello from hello.lua\n", run("testloadFromFile"));
    }

    @Test
    public void requireJavaModule() throws Exception {
        String printed = run("testRequire");
        assertTrue(printed, printed.contains("sinh(0.5)\t0.5210953\ncosh(0.5)\t1.127626\n"));
        assertTrue(printed, printed.contains("sin(PI/2)\t1\ncos(PI)\t-1\n"));
        assertTrue(printed, printed.endsWith("{\"name\":\"alice\",\"id\":1}\n"));
    }

    @Test
    public void sinhRejectsNonNumber() {
        Globals globals = JsePlatform.standardGlobals();
        LuaError error = assertThrows(LuaError.class,
                () -> globals.load("require 'hyperbolic'; hyperbolic.sinh( 'x' )").call());
        assertTrue(error.getMessage(), error.getMessage().contains("bad argument"));
    }

    @Test
    public void callLuaFunction() throws Exception {
        assertTrue(run("testFunction").endsWith("lua return  30\n"));
    }

    @Test
    public void studentComesBack() throws Exception {
        String printed = run("testStudent");
        // The offset 15 is the length of "Student point: ", so this captures the rest of that line
        // to check that the same object comes back.
        String student = printed.substring(printed.indexOf("Student point: ") + 15).split("\n")[0];
        assertTrue(printed, printed.contains("student name: alice\n"));
        assertTrue(printed, printed.contains("Return student point: " + student + "\n"));
        assertTrue(printed, printed.endsWith("Return student name: alice\n"));
    }

    @Test
    public void hashMapBothWays() throws Exception {
        assertTrue(run("testHashMap").endsWith("map name: David\n"
                + "lua return  {out_name=alicewong}\n"
                + "Return student point: {out_name=alicewong}\n"
                + "input map:student name: David\n"
                + "input map:student id: 1001\n"
                + "Return out name: alicewong\n"));
    }

    @Test
    public void parameter() throws Exception {
        assertEquals("testLuaj\nIn Parameter getName\nalicew\n", run("testParameter"));
    }

    @Test
    public void performanceTimings() throws Exception {
        // Each \d+ accepts any millisecond count; the double space before "by LuaC" must match the
        // output exactly.
        assertTrue(run("testPerformance").matches(
                "Java consume: \\d+ms\nLua consume by LuaJC: \\d+ms\nLua consume  by LuaC: \\d+ms\n"));
    }

    @Test
    public void bytecodeListing() throws Exception {
        String printed = run("testPrint");
        assertTrue(printed, printed.contains("%main <script:0,0> (8 instructions"));
        assertTrue(printed, printed.contains("  2  [1]  LOADK  1 -2  ; \"hello,world\"\n"));
        assertTrue(printed, printed.contains("  4  [2]  SETTABUP  0 -3 -4  ; 0 \"_ENV\" \"a\" 10\n"));
    }

    @Test
    public void outputToFile() throws Exception {
        File log = new File("log.txt");
        log.delete();
        assertEquals("", run("testOutputToFile"));
        assertEquals("hello,world!\n", new String(Files.readAllBytes(log.toPath())));
        // On Linux each entry is a link to an open descriptor of this process, so a match means
        // log.txt was not closed.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals("log.txt is still open", log.getCanonicalPath(), fd.getCanonicalPath());
        }

        // A log.txt that cannot be opened for writing stops the job with the cause.
        log.delete();
        // A directory named log.txt cannot be opened as a file for writing.
        log.mkdir();
        try {
            // The reflective call wraps the demo's exception, so the real failure is its cause.
            Exception error = assertThrows(InvocationTargetException.class, () -> run("testOutputToFile"));
            assertTrue(error.getCause().toString(), error.getCause() instanceof UncheckedIOException);
        } finally {
            // Removing the empty directory lets later runs create the file again.
            log.delete();
        }
    }

    @Test
    public void outputToLog4j() throws Exception {
        assertEquals("TestLuaJ hello,world, out put to log4j!\nTestLuaJ 5\n", run("test_OutputToLog4j"));
    }
}
