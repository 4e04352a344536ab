/**
 * A plain Java object handed to Lua: the script reads its public fields and calls its public
 * methods through reflection.
 */
public class Student {

    public String variable = "student variable";

    public Object field;

    private String name;

    private long id;

    public Student( String name, long id, Object field ) {
        this.name = name;
        this.id = id;
        this.field = field;
    }

    public String getName() {
        return name;
    }

    public long func() {
        System.out.println( "In Student func" );
        return id;
    }

    public String method() {
        System.out.println( "In Student method" );
        return name;
    }
}
