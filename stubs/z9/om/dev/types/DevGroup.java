// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.dev.types;

import javax.persistence.*;
import z9.om.dev.*;

@Entity
public class DevGroup extends Dev {
    @ManyToMany
    private java.util.Set<Dev> members = new java.util.HashSet<>();
    public java.util.Set<Dev> getMembers() { return members; }
    public void setMembers(java.util.Set<Dev> v) { members = v; }
    public DevGroup() { setDevType(DevType.DEV_GROUP); }
}
