// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.cred.priv;

import javax.persistence.*;
import z9.om.cred.Cred;
import z9.om.dev.Dev;
import z9.om.sched.Sched;

@Entity
public class PrivBinding {
    @Id @GeneratedValue
    private Integer unid;
    @ManyToOne(fetch = FetchType.LAZY)
    private Cred cred;
    @ManyToOne(fetch = FetchType.LAZY)
    private Dev devAsDoorAccessPriv;
    @ManyToOne(fetch = FetchType.LAZY)
    private Priv priv;
    @ManyToOne(fetch = FetchType.LAZY)
    private Sched sched;
    private java.util.Date effective;
    private java.util.Date expires;
    public Integer getUnid() { return unid; }
    public void setUnid(Integer v) { unid = v; }
    public Cred getCred() { return cred; }
    public void setCred(Cred v) { cred = v; }
    public Dev getDevAsDoorAccessPriv() { return devAsDoorAccessPriv; }
    public void setDevAsDoorAccessPriv(Dev v) { devAsDoorAccessPriv = v; }
    public Priv getPriv() { return priv; }
    public void setPriv(Priv v) { priv = v; }
    public Sched getSched() { return sched; }
    public void setSched(Sched v) { sched = v; }
    public java.util.Date getEffective() { return effective; }
    public void setEffective(java.util.Date v) { effective = v; }
    public java.util.Date getExpires() { return expires; }
    public void setExpires(java.util.Date v) { expires = v; }
}
