// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.sync;

import javax.persistence.*;

@Entity
public class SyncState {
    @Id @GeneratedValue
    private Integer unid;
    @Enumerated(EnumType.STRING)
    private SyncDestinationType destType;
    private String destId;
    public Integer getUnid() { return unid; }
    public void setUnid(Integer v) { unid = v; }
    public SyncDestinationType getDestType() { return destType; }
    public void setDestType(SyncDestinationType v) { destType = v; }
    public String getDestId() { return destId; }
    public void setDestId(String v) { destId = v; }
}
