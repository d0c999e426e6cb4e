// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om;

import javax.persistence.*;

@Entity
public class Account {
    @Id @GeneratedValue
    private Integer unid;
    private String name;
    public Integer getUnid() { return unid; }
    public void setUnid(Integer v) { unid = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
}
