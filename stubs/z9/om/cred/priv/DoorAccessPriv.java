// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.cred.priv;

import javax.persistence.*;

@Entity
public class DoorAccessPriv extends Priv {
    private java.util.Date effective;
    private java.util.Date expires;
    @OneToMany(mappedBy = "priv", cascade = CascadeType.ALL)
    private java.util.List<DoorAccessPrivElement> elements = new java.util.ArrayList<>();
    public java.util.Date getEffective() { return effective; }
    public void setEffective(java.util.Date v) { effective = v; }
    public java.util.Date getExpires() { return expires; }
    public void setExpires(java.util.Date v) { expires = v; }
    public java.util.List<DoorAccessPrivElement> getElements() { return elements; }
    public void setElements(java.util.List<DoorAccessPrivElement> v) { elements = v; }
    public DoorAccessPriv() { setPrivType(PrivType.DOOR); }
}
