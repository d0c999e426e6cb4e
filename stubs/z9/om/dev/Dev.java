// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.dev;

import javax.persistence.*;
import z9.om.Account;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class Dev {
    @Id @GeneratedValue
    private Integer unid;
    private String name;
    @Enumerated(EnumType.STRING)
    private DevType devType;
    @Enumerated(EnumType.STRING)
    private DevPlatform devPlatform;
    @Enumerated(EnumType.STRING)
    private DevMod devMod;
    private String externalId;
    private boolean enabled;
    @ManyToOne(fetch = FetchType.LAZY)
    private Account account;
    @ManyToOne(fetch = FetchType.LAZY)
    private Dev physicalParent;
    private String timeZone;
    public Integer getUnid() { return unid; }
    public void setUnid(Integer v) { unid = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public DevType getDevType() { return devType; }
    public void setDevType(DevType v) { devType = v; }
    public DevPlatform getDevPlatform() { return devPlatform; }
    public void setDevPlatform(DevPlatform v) { devPlatform = v; }
    public DevMod getDevMod() { return devMod; }
    public void setDevMod(DevMod v) { devMod = v; }
    public String getExternalId() { return externalId; }
    public void setExternalId(String v) { externalId = v; }
    public boolean getEnabled() { return enabled; }
    public void setEnabled(boolean v) { enabled = v; }
    public Account getAccount() { return account; }
    public void setAccount(Account v) { account = v; }
    public Dev getPhysicalParent() { return physicalParent; }
    public void setPhysicalParent(Dev v) { physicalParent = v; }
    public String getTimeZone() { return timeZone; }
    public void setTimeZone(String v) { timeZone = v; }
}
