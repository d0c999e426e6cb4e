// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.evt;

import javax.persistence.*;
import z9.om.Account;

@Embeddable
public class EvtAccountRef {
    private Integer unid;
    public Integer getUnid() { return unid; }
    public void setUnid(Integer v) { unid = v; }
    public EvtAccountRef() {}
    public EvtAccountRef(Account account) { unid = account.getUnid(); }
}
