/*
 * Builds a Lua library from Java. Calling the top-level function with a module name and an
 * environment creates a table of functions, stores it in env as hyperbolic, and also returns it.
 * Each table entry is a small LuaJ function class: the math entries read their argument with
 * checkdouble, so a non-number raises a Lua error, and they return Lua numbers. newMap and
 * toJSONString connect Lua to Java maps and JSON text through LuaJ's coercion in both directions.
 */
import com.alibaba.fastjson.JSON;

import java.util.HashMap;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

public class hyperbolic extends TwoArgFunction {

    public LuaValue call( LuaValue modname, LuaValue env ) {
        LuaValue library = tableOf();
        library.set( "sinh", new sinh() );
        library.set( "cosh", new cosh() );
        library.set( "sin", new sin() );
        library.set( "cos", new cos() );
        // PI is stored as a function, not a number, so scripts must call hyperbolic.PI() to get
        // the value.
        library.set( "PI", new PI() );
        library.set( "newMap", new newMap() );
        library.set( "toJSONString", new toJSONString() );
        env.set( "hyperbolic", library );
        System.out.println( "in hyperbolic.call" );
        return library;
    }

    static class newMap extends ZeroArgFunction {
        @Override
        public LuaValue call() {
            // Every call returns a new, empty HashMap wrapped as userdata, so scripts fill it
            // through Java methods such as put.
            return CoerceJavaToLua.coerce(new HashMap<>());
        }
    }

    static class toJSONString extends OneArgFunction {
        public LuaValue call(LuaValue x) {
            // The argument is first unwrapped to a Java object (a wrapped map becomes the map
            // itself), then serialized by fastjson. For example, a map holding name=David yields
            // the Lua string {"name":"David"}.
            return CoerceJavaToLua.coerce(JSON.toJSONString( CoerceLuaToJava.coerce( x, Object.class ) ));
        }
    }

    static class sinh extends OneArgFunction {
        public LuaValue call( LuaValue x ) {
            // Example: sinh(0) returns 0.0, while cosh(0) returns 1.0.
            return LuaValue.valueOf( Math.sinh( x.checkdouble() ) );
        }
    }

    static class cosh extends OneArgFunction {
        public LuaValue call( LuaValue x ) {
            return LuaValue.valueOf( Math.cosh( x.checkdouble() ) );
        }
    }

    static class sin extends OneArgFunction {
        public LuaValue call( LuaValue x ) {
            return LuaValue.valueOf( Math.sin( x.checkdouble() ) );
        }
    }

    static class cos extends OneArgFunction {
        public LuaValue call( LuaValue x ) {
            return LuaValue.valueOf( Math.cos( x.checkdouble() ) );
        }
    }

    static class PI extends ZeroArgFunction {
        @Override
        public LuaValue call() {
            return LuaValue.valueOf( Math.PI );
        }
    }
}
