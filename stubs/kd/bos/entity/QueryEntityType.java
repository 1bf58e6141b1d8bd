// Stand-in for the platform (absent here): the entity type of a query list (joined entities).
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {

    public QueryEntityType() {
    }

    public QueryEntityType(String name) {
        super(name);
    }
}
