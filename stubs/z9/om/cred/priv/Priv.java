// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.cred.priv;

import javax.persistence.*;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class Priv {
    @Id @GeneratedValue
    private Integer unid;
    private String name;
    @Enumerated(EnumType.STRING)
    private PrivType privType;
    public Integer getUnid() { return unid; }
    public void setUnid(Integer v) { unid = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public PrivType getPrivType() { return privType; }
    public void setPrivType(PrivType v) { privType = v; }
}
