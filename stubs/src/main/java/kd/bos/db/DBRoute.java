// Stand-in of the host platform API: a database route (all routes lead to the one H2 store).
package kd.bos.db;

public class DBRoute {
    public static final DBRoute basedata = new DBRoute();
}
