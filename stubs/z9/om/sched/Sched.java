// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.sched;

import javax.persistence.*;

@Entity
public class Sched {
    @Id @GeneratedValue
    private Integer unid;
    private String name;
    @OneToMany(mappedBy = "sched", cascade = CascadeType.ALL)
    private java.util.List<SchedElement> elements = new java.util.ArrayList<>();
    public Integer getUnid() { return unid; }
    public void setUnid(Integer v) { unid = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public java.util.List<SchedElement> getElements() { return elements; }
    public void setElements(java.util.List<SchedElement> v) { elements = v; }
}
