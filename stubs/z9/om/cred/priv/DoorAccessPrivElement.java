// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.cred.priv;

import javax.persistence.*;
import z9.om.dev.types.DevGroup;
import z9.om.dev.types.Door;
import z9.om.sched.Sched;

@Entity
public class DoorAccessPrivElement {
    @Id @GeneratedValue
    private Integer unid;
    @ManyToOne(fetch = FetchType.LAZY)
    private DoorAccessPriv priv;
    @ManyToOne(fetch = FetchType.LAZY)
    private Door door;
    @ManyToOne(fetch = FetchType.LAZY)
    private DevGroup devGroup;
    @ManyToOne(fetch = FetchType.LAZY)
    private Sched sched;
    public Integer getUnid() { return unid; }
    public void setUnid(Integer v) { unid = v; }
    public DoorAccessPriv getPriv() { return priv; }
    public void setPriv(DoorAccessPriv v) { priv = v; }
    public Door getDoor() { return door; }
    public void setDoor(Door v) { door = v; }
    public DevGroup getDevGroup() { return devGroup; }
    public void setDevGroup(DevGroup v) { devGroup = v; }
    public Sched getSched() { return sched; }
    public void setSched(Sched v) { sched = v; }
}
