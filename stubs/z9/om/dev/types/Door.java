// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.dev.types;

import javax.persistence.*;
import z9.om.Site;
import z9.om.dev.*;

@Entity
public class Door extends Dev {
    @ManyToOne(fetch = FetchType.LAZY)
    private Site site;
    @Embedded
    private DoorConfig doorConfig;
    private Boolean ignoreDaylightSavings;
    @ManyToOne(fetch = FetchType.LAZY)
    private DevModConfig devModConfig;
    public Site getSite() { return site; }
    public void setSite(Site v) { site = v; }
    public DoorConfig getDoorConfig() { if (doorConfig == null) doorConfig = new DoorConfig(); return doorConfig; }
    public void setDoorConfig(DoorConfig v) { doorConfig = v; }
    public Boolean getIgnoreDaylightSavings() { return ignoreDaylightSavings; }
    public void setIgnoreDaylightSavings(Boolean v) { ignoreDaylightSavings = v; }
    public DevModConfig getDevModConfig() { return devModConfig; }
    public void setDevModConfig(DevModConfig v) { devModConfig = v; }
    public Door() { setDevType(DevType.DOOR); }
}
