// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.evt;

import javax.persistence.*;
import z9.om.dev.*;

@Embeddable
public class EvtDevRef {
    private Integer unid;
    private String externalId;
    private String name;
    @Enumerated(EnumType.STRING)
    private DevType devType;
    @Enumerated(EnumType.STRING)
    private DevPlatform devPlatform;
    public Integer getUnid() { return unid; }
    public void setUnid(Integer v) { unid = v; }
    public String getExternalId() { return externalId; }
    public void setExternalId(String v) { externalId = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public DevType getDevType() { return devType; }
    public void setDevType(DevType v) { devType = v; }
    public DevPlatform getDevPlatform() { return devPlatform; }
    public void setDevPlatform(DevPlatform v) { devPlatform = v; }
    public EvtDevRef() {}
    public EvtDevRef(Dev dev) { unid = dev.getUnid(); externalId = dev.getExternalId(); name = dev.getName(); devType = dev.getDevType(); devPlatform = dev.getDevPlatform(); }
}
