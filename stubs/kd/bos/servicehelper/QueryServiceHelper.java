// Stand-in for the host platform (not product code): flat queries over the store. Select lists take
// "a.b", "a.b as x" and "a.b x"; a reference or entry gives its id.
package kd.bos.servicehelper;

import java.util.Map;

import host.ListDataSet;
import host.Query;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.find(entityName, filters).isEmpty();
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectType type = new DynamicObjectType(entityName, entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Map<String, Object> row : Query.select(entityName, selectFields, filters)) {
            DynamicObject object = new DynamicObject(type);
            object.getValues().putAll(row);
            result.add(object);
        }
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return new ListDataSet(Query.select(entityName, selectFields, filters));
    }
}
