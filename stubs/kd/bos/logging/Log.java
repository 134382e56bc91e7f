// Stand-in for the host platform (not product code): a log.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void error(String msg, Throwable t);
}
