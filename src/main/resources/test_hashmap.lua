-- map is the caller's own Java HashMap, so the id put here is seen by Java after the call.
function print_hashmap( map, name )
    print( 'map name: ' .. map:get( 'name' ) )
    map:put( 'id', '1001' )
    local out = luajava.newInstance( 'java.util.HashMap' )
    out:put( 'out_name', name )
    return out
end
