-- LuaJ's Java class searcher finds the class hyperbolic and calls it with the name and the globals.
require 'hyperbolic'

print( 'sinh(0.5)', hyperbolic.sinh( 0.5 ) )
print( 'cosh(0.5)', hyperbolic.cosh( 0.5 ) )
-- PI is a function, not a number.
print( 'sin(PI/2)', hyperbolic.sin( hyperbolic.PI() / 2 ) )
print( 'cos(PI)', hyperbolic.cos( hyperbolic.PI() ) )

local map = hyperbolic.newMap()
map:put( 'name', 'alice' )
map:put( 'id', 1 )
print( hyperbolic.toJSONString( map ) )
