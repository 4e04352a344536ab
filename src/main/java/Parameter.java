/**
 * Gives Lua scripts a Java object whose methods print trace lines, one returning a fixed name.
 */
public class Parameter {

    public static void testLuaj() {
        System.out.println( "testLuaj" );
    }

    public String getName() {
        System.out.println( "In Parameter getName");
        return "alicew";
    }
}
