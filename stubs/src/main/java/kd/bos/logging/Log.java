// Stand-in of the host platform API: a logger; warnings and errors go to stderr, info is dropped.
package kd.bos.logging;

public final class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
    }

    public void warn(String msg, Object... args) {
        print("WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        print("ERROR", msg, args);
    }

    public void error(Throwable e) {
        print("ERROR", String.valueOf(e), e);
    }

    /** Fills each "{}" with the next argument; a Throwable left over prints its stack trace. */
    private void print(String level, String text, Object... args) {
        String msg = String.valueOf(text);
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(" - ");
        int i = 0;
        int from = 0;
        for (int at; (at = msg.indexOf("{}", from)) >= 0 && i < args.length; from = at + 2) {
            sb.append(msg, from, at).append(args[i++]);
        }
        System.err.println(sb.append(msg.substring(from)));
        if (args.length > i && args[args.length - 1] instanceof Throwable) {
            ((Throwable) args[args.length - 1]).printStackTrace();
        }
    }
}
