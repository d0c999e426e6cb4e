// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.credholder;

import javax.persistence.*;
import z9.om.Account;

@Entity
public class CredHolder {
    @Id @GeneratedValue
    private Integer unid;
    private String name;
    private String first;
    private String last;
    private boolean enabled;
    @ManyToOne(fetch = FetchType.LAZY)
    private Account account;
    @ElementCollection
    private java.util.List<CredHolderEmail> emails = new java.util.ArrayList<>();
    @ElementCollection
    private java.util.List<CredHolderPhone> phones = new java.util.ArrayList<>();
    @Embedded
    private DoorAccessModifiers doorAccessModifiers;
    public Integer getUnid() { return unid; }
    public void setUnid(Integer v) { unid = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getFirst() { return first; }
    public void setFirst(String v) { first = v; }
    public String getLast() { return last; }
    public void setLast(String v) { last = v; }
    public boolean getEnabled() { return enabled; }
    public void setEnabled(boolean v) { enabled = v; }
    public Account getAccount() { return account; }
    public void setAccount(Account v) { account = v; }
    public java.util.List<CredHolderEmail> getEmails() { return emails; }
    public void setEmails(java.util.List<CredHolderEmail> v) { emails = v; }
    public java.util.List<CredHolderPhone> getPhones() { return phones; }
    public void setPhones(java.util.List<CredHolderPhone> v) { phones = v; }
    public DoorAccessModifiers getDoorAccessModifiers() { if (doorAccessModifiers == null) doorAccessModifiers = new DoorAccessModifiers(); return doorAccessModifiers; }
    public void setDoorAccessModifiers(DoorAccessModifiers v) { doorAccessModifiers = v; }
}
