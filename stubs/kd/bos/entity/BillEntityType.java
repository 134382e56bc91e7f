// Stand-in for the host platform (not product code): the type of a bill, with its application.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private final String appId;

    public BillEntityType(String name, String appId) {
        super(name, name);
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
