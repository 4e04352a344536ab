/*
 * Runs separate LuaJ experiments. Each builds its own Globals, loads a chunk from a string or a
 * relative file path, and calls it. Some then fetch a Lua function from the globals and invoke it
 * with Java values wrapped by CoerceJavaToLua. main picks tests by name through reflection, and
 * with no arguments it runs only testDebug. No Globals are shared between tests, so a compiler
 * installed or a STDOUT redirect made in one test never affects another.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.io.IoBuilder;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Print;
import org.luaj.vm2.Prototype;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;
import org.luaj.vm2.lib.DebugLib;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JsePlatform;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.luajc.LuaJC;

public class TestLuaJ {

    private static Logger log = LogManager.getLogger(TestLuaJ.class);

    /**
     * Times the same 0..1000 summation 10000 times in plain Java, then through a LuaJC-compiled
     * chunk, then through a LuaC-compiled chunk, and prints wall-clock milliseconds for each.
     */
    private static void testPerformance() {
        // One count for all three loops keeps the three timings comparable.
        int iterNum = 10000;

        long begin;
        long end;

        // java
        begin = System.currentTimeMillis();
        for (int j = 0; j < iterNum; ++j) {
            // Reset on each pass, so every pass does the same work: 0 + 1 + ... + 1000 = 500500.
            int a = 0;
            for (int i = 0; i <= 1000; ++i) {
                a = a + i;
            }
        }
        end = System.currentTimeMillis();
        System.out.println(String.format("Java consume: %dms", end - begin));

        // The Lua loop is inclusive at both ends, so each call runs 1001 iterations (0 through
        // 1000), like each Java pass.
        String luaStr = "a = 0; for i = 0, 1000, 1 do a = a + i; end";

        // lua by luajc
        Globals globals = JsePlatform.standardGlobals();
        // Installing LuaJC before load makes this load produce a chunk compiled to Java bytecode;
        // a load done before the install would not use it.
        LuaJC.install(globals);

        // Compiling happens here, outside the timed loop, so the timing covers only execution;
        // each call rewrites the global a.
        LuaValue chunk = globals.load(luaStr);

        begin = System.currentTimeMillis();
        for (int i = 0; i < iterNum; ++i) {
            chunk.call();
        }
        end = System.currentTimeMillis();
        System.out.println(String.format("Lua consume by LuaJC: %dms", end - begin));

        // lua by luac
        // load lua script
        Globals globals1 = JsePlatform.standardGlobals();

        // A fresh Globals with LuaC keeps this chunk on the interpreter, apart from the
        // LuaJC-installed globals above.
        LuaC.install(globals1);

        LuaValue chunk1 = globals1.load(luaStr);

        begin = System.currentTimeMillis();
        for (int i = 0; i < iterNum; ++i) {
            chunk1.call();
        }
        end = System.currentTimeMillis();
        System.out.println(String.format("Lua consume  by LuaC: %dms", end - begin));

    }

    private static void testHelloWorld() {
        // add lua script
        String luaStr = "print 'hello,world!'";

        // load lua script
        Globals globals = JsePlatform.standardGlobals();
        LuaJC.install(globals);

        LuaValue chunk = globals.load(luaStr);

        chunk.call();
    }

    private static void testParameter() {
        Globals globals = JsePlatform.standardGlobals();
        // Like testObject: the coerced Parameter is userdata, and its methods take the instance.
        globals.set("obj", CoerceJavaToLua.coerce(new Parameter()));
        // getName prints its trace line before print shows the returned "alicew", because the
        // argument is evaluated first.
        LuaValue chunk = globals.load("obj:testLuaj();"
                + "print( obj:getName() );");
        chunk.call();
    }

    private static void testloadFromFile() {
        // load lua script
        Globals globals = JsePlatform.standardGlobals();
        LuaJC.install(globals);

        LuaValue chunk = globals.loadfile("hello.lua");

        chunk.call();
    }

    private static void testRequire() {
        Globals globals = JsePlatform.standardGlobals();
        LuaJC.install(globals);

        LuaValue chunk = globals.loadfile("test_require.lua");

        chunk.call();
    }

    private static void testObject() {
        Globals globals = JsePlatform.standardGlobals();
        LuaValue instance = CoerceJavaToLua.coerce(new Student("alice", 1L, null));
        globals.set("obj", instance);
        // obj.field-style lookups only fetch members of the wrapped Student, while obj:func() and
        // obj.method(obj) both call a method with the instance as first argument.
        LuaValue chunk = globals.load("print( obj );"
                + "print( obj.variable );"
                + "print( obj.field );"
                + "print( obj.func );"
                + "print( obj.method );"
                + "print( obj:func() );"
                + "print( obj.method(obj) );");
        chunk.call();
    }

    private static void testFunction() {
        // call lua function
        Globals globals = JsePlatform.standardGlobals();
        LuaJC.install(globals);

        LuaValue chunk = globals.loadfile("test_function.lua");

        // The chunk must run first so the script's definition of max is stored in globals;
        // skipping it leaves max nil and the invoke below fails.
        chunk.call();

        LuaValue maxFunction = globals.get(LuaValue.valueOf("max"));
        System.out.println("analysisData: " + maxFunction.toString());

        // java variable to lua variable

        int a = 30, b = 20;
        // Passing 30 and 20 as Lua numbers; invoke returns every result as Varargs rather than
        // only the first.
        Varargs varargs = maxFunction.invoke(new LuaValue[]{LuaValue.valueOf(a), LuaValue.valueOf(b)});

        // Lua script return value count is 1.
        LuaValue luaValue = varargs.arg1();
        System.out.println("lua return  " + luaValue.toString());
    }

    private static void testStudent() {
        Globals globals = JsePlatform.standardGlobals();
        LuaJC.install(globals);

        LuaValue chunk = globals.loadfile("test_student.lua");

        // run main code in lua source file
        chunk.call();

        // get function print from lua script
        LuaValue printStudent = globals.get(LuaValue.valueOf("print_student"));
        System.out.println("print_student: " + printStudent.toString());

        // java variable to lua variable
        Student student = new Student("alice", 1L, null);
        System.out.println("Student point: " + student);
        // The coerced student is userdata around this same Java object, so the Lua function reads
        // and can call the object directly.
        Varargs varargs = printStudent.invoke(new LuaValue[]{CoerceJavaToLua.coerce(student)});

        // get lua return
        // Lua script return value count is 1.
        LuaValue luaValueReturn = varargs.arg1();
        System.out.println("lua return  " + luaValueReturn.toString());

        // lua variable to java variable
        Object retStudent = CoerceLuaToJava.coerce(luaValueReturn, Student.class);
        // Printing the object before and after the call shows whether the same instance came back.
        System.out.println("Return student point: " + retStudent);
         Student retStudentObject = ( Student )retStudent;
        System.out.println("Return student name: " + retStudentObject.getName());
    }

    /**
     * Same round trip as testStudent, but with a HashMap and a second string argument; the Globals
     * are returned so a caller can read script state afterwards.
     */
    private static Globals testHashMap() {
        Globals globals = JsePlatform.standardGlobals();
        LuaJC.install(globals);

        LuaValue chunk = globals.loadfile("test_hashmap.lua");

        // run main code in lua source file
        chunk.call();

        // get function print from lua script
        LuaValue printHashMap = globals.get(LuaValue.valueOf("print_hashmap"));
        System.out.println("print_hashmap: " + printHashMap.toString());

        // java variable to lua variable
        HashMap<String, String> map = new HashMap<>();
        map.put("name", "David");
        ArrayList<LuaValue> methodParamList = new ArrayList<>();
        // The map is wrapped, not copied into a Lua table, so changes the script makes through its
        // Java methods show up in map afterwards.
        methodParamList.add( CoerceJavaToLua.coerce(map) );
        methodParamList.add( CoerceJavaToLua.coerce("alicewong") );
        // The array is sized exactly to the list, so toArray fills it in place and the order is
        // the map, then the string.
        LuaValue[] methodParamListArray = new LuaValue[ methodParamList.size() ];
        methodParamList.toArray( methodParamListArray );
        Varargs varargs = printHashMap.invoke( methodParamListArray );

        // get lua return
        // Lua script return value count is 1.
        LuaValue luaValueReturn = varargs.arg1();
        System.out.println("lua return  " + luaValueReturn.toString());

        // lua variable to java variable
        Object returnValue = CoerceLuaToJava.coerce(luaValueReturn, Object.class);
        System.out.println("Return student point: " + returnValue);

        HashMap<String, String> retMap = ( HashMap)returnValue;
        System.out.println( "input map:student name: " + map.get( "name" ) );
        // The input map had only "name", so this prints null unless the script stored "id" into
        // it.
        System.out.println( "input map:student id: " + map.get( "id" ) );
        System.out.println( "Return out name: " + retMap.get("out_name") );

        return globals;
    }


    private static void testOutputToFile() {
        PrintStream ps = null;
        try {
            // Creates or truncates log.txt in the working directory; FileNotFoundException is
            // caught as an IOException.
            FileOutputStream fos = new FileOutputStream("log.txt");
            ps = new PrintStream(fos);
        } catch (IOException e) {
            // Without the file there is no stream for print, so the job stops here.
            throw new UncheckedIOException(e);
        }

        String luaStr = "print 'hello,world!'";

        Globals globals = JsePlatform.standardGlobals();
        // STDOUT is set before the chunk runs, so Lua's print writes to the file instead of the
        // console.
        globals.STDOUT = ps;

        LuaC.install(globals);
        LuaValue chunk = globals.load(luaStr);

        try {
            chunk.call();
        } finally {
            // Closing in finally flushes and releases the file even when the chunk raises a Lua
            // error.
            ps.close();
        }
    }

    /**
     * A second logger for the same class; this one feeds the log4j print stream below.
     */
    final static Logger logger = LogManager.getLogger(TestLuaJ.class);
    private static void test_OutputToLog4j() {
        // Each line written to this stream is turned into a log event on logger.
        PrintStream outputStream =  IoBuilder.forLogger( logger ).buildPrintStream();

        // Prints the greeting, then sets global a to 5 and prints it, giving two lines of output.
        String luaStr = "print 'hello,world, out put to log4j!'; a=5; print(a);";

        Globals globals = JsePlatform.standardGlobals();
        globals.STDOUT = outputStream;

        LuaJC.install(globals);
        LuaValue chunk = globals.load(luaStr);

        chunk.call();
    }

    /**
     * Compiles the script without running it and prints the prototype's instruction listing, so
     * "hello,world" is never printed by Lua here.
     */
    private static void testPrint() {
       try {
           Globals globals = JsePlatform.standardGlobals();
           LuaC.install(globals);

           String script = "print('hello,world'); \na=10; \nprint(a);\n";
           // compilePrototype uses the compiler installed above. The listing shows "script" as the
           // chunk name, without the leading '='.
           Prototype p = globals.compilePrototype( new StringReader( script ), "=script" );
           Print.print( p );
       } catch ( IOException e ) {
           // A read failure while compiling is printed rather than rethrown.
           e.printStackTrace();
       }
    }

    /**
     * Builds Globals by hand with only the base, package and debug libraries, then calls
     * debug.traceback from Java.
     */
    private static void testDebug() {
        Globals globals = new Globals();
        globals.load( new JseBaseLib() );
        globals.load( new PackageLib() );
        globals.load( new DebugLib() );
        // Called with no arguments from Java, traceback returns the stack-trace text as a Lua
        // string, which is then printed.
        System.out.println(globals.get("debug").get("traceback").call());
    }

    /**
     * Runs testDebug when there are no arguments; otherwise runs each named test in order.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            testDebug();
        }
        // Each argument names a test method to run, in order.
        for (String name : args) {
            // Looks up only parameterless methods declared here, so an unknown name or a method
            // with parameters throws NoSuchMethodException out of main.
            Method method = TestLuaJ.class.getDeclaredMethod(name);
            // The test methods are private, so access must be opened before invoke.
            method.setAccessible(true);
            // A null target works because every test is static; an exception thrown by a test
            // arrives wrapped in InvocationTargetException.
            method.invoke(null);
        }
    }
}
