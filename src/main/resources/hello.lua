print( 'hello from hello.lua' )
