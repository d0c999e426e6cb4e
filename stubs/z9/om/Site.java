// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om;

import javax.persistence.*;
import z9.om.dev.DevPlatform;

@Entity
public class Site {
    @Id @GeneratedValue
    private Integer unid;
    private String name;
    @Enumerated(EnumType.STRING)
    private DevPlatform devPlatform;
    private String externalId;
    @ManyToOne(fetch = FetchType.LAZY)
    private Account account;
    @Embedded
    private StreetAddr streetAddr;
    public Integer getUnid() { return unid; }
    public void setUnid(Integer v) { unid = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public DevPlatform getDevPlatform() { return devPlatform; }
    public void setDevPlatform(DevPlatform v) { devPlatform = v; }
    public String getExternalId() { return externalId; }
    public void setExternalId(String v) { externalId = v; }
    public Account getAccount() { return account; }
    public void setAccount(Account v) { account = v; }
    public StreetAddr getStreetAddr() { if (streetAddr == null) streetAddr = new StreetAddr(); return streetAddr; }
    public void setStreetAddr(StreetAddr v) { streetAddr = v; }
}
