// Stand-in for the host platform (not product code): base of the platform's data entities.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
