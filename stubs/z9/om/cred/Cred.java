// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.cred;

import javax.persistence.*;
import z9.om.Account;
import z9.om.cred.priv.PrivBinding;
import z9.om.credholder.CredHolder;

@Entity
public class Cred {
    @Id @GeneratedValue
    private Integer unid;
    private String name;
    private boolean enabled;
    @Enumerated(EnumType.STRING)
    private CredLifecycle lifecycle;
    @ManyToOne(fetch = FetchType.LAZY)
    private Account account;
    @ManyToOne(fetch = FetchType.LAZY)
    private CredHolder credHolder;
    @ManyToOne(fetch = FetchType.LAZY)
    private CredTemplate credTemplate;
    @Embedded
    private CardPin cardPin;
    private String pin;
    private Boolean pinUnique;
    private java.util.Date effective;
    private java.util.Date expires;
    @OneToMany(mappedBy = "cred")
    private java.util.List<PrivBinding> privBindings = new java.util.ArrayList<>();
    public Integer getUnid() { return unid; }
    public void setUnid(Integer v) { unid = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public boolean getEnabled() { return enabled; }
    public void setEnabled(boolean v) { enabled = v; }
    public CredLifecycle getLifecycle() { return lifecycle; }
    public void setLifecycle(CredLifecycle v) { lifecycle = v; }
    public Account getAccount() { return account; }
    public void setAccount(Account v) { account = v; }
    public CredHolder getCredHolder() { return credHolder; }
    public void setCredHolder(CredHolder v) { credHolder = v; }
    public CredTemplate getCredTemplate() { return credTemplate; }
    public void setCredTemplate(CredTemplate v) { credTemplate = v; }
    public CardPin getCardPin() { if (cardPin == null) cardPin = new CardPin(); return cardPin; }
    public void setCardPin(CardPin v) { cardPin = v; }
    public String getPin() { return pin; }
    public void setPin(String v) { pin = v; }
    public Boolean getPinUnique() { return pinUnique; }
    public void setPinUnique(Boolean v) { pinUnique = v; }
    public java.util.Date getEffective() { return effective; }
    public void setEffective(java.util.Date v) { effective = v; }
    public java.util.Date getExpires() { return expires; }
    public void setExpires(java.util.Date v) { expires = v; }
    public java.util.List<PrivBinding> getPrivBindings() { return privBindings; }
    public void setPrivBindings(java.util.List<PrivBinding> v) { privBindings = v; }
}
