// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.dev;

import javax.persistence.*;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class DevModConfig {
    @Id @GeneratedValue
    private Integer unid;
    @Enumerated(EnumType.STRING)
    private DevModConfigType type;
    public Integer getUnid() { return unid; }
    public void setUnid(Integer v) { unid = v; }
    public DevModConfigType getType() { return type; }
    public void setType(DevModConfigType v) { type = v; }
    protected DevModConfig() {}
    public DevModConfig(DevModConfigType type) { this.type = type; }
}
