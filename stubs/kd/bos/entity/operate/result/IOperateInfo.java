// Stand-in for the host platform (not product code): one message of an operation's result.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
