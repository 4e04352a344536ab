function print_student( student )
    print( 'student name: ' .. student:getName() )
    return student
end
