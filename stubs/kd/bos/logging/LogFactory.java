// Stand-in for the host platform (not product code): logs go to stderr, stdout holds the result.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log() {
            @Override
            public void info(String msg) {
                System.err.println("INFO " + clazz.getSimpleName() + ": " + msg);
            }

            @Override
            public void error(String msg, Throwable t) {
                System.err.println("ERROR " + clazz.getSimpleName() + ": " + msg + " " + t);
            }
        };
    }
}
