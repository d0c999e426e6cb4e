// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.sync;

import javax.persistence.*;

@Entity
public class SyncStateElement {
    @Id @GeneratedValue
    private Integer unid;
    @ManyToOne(fetch = FetchType.LAZY)
    private SyncState syncState;
    @ManyToOne(fetch = FetchType.LAZY)
    private SyncStateElement parent;
    private SyncObjType objType;
    private Integer objUnid;
    private String remoteTag;
    private String remoteExtra;
    public Integer getUnid() { return unid; }
    public void setUnid(Integer v) { unid = v; }
    public SyncState getSyncState() { return syncState; }
    public void setSyncState(SyncState v) { syncState = v; }
    public SyncStateElement getParent() { return parent; }
    public void setParent(SyncStateElement v) { parent = v; }
    public SyncObjType getObjType() { return objType; }
    public void setObjType(SyncObjType v) { objType = v; }
    public Integer getObjUnid() { return objUnid; }
    public void setObjUnid(Integer v) { objUnid = v; }
    public String getRemoteTag() { return remoteTag; }
    public void setRemoteTag(String v) { remoteTag = v; }
    public String getRemoteExtra() { return remoteExtra; }
    public void setRemoteExtra(String v) { remoteExtra = v; }
}
