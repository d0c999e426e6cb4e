// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.sched;

import javax.persistence.*;

@Entity
public class SchedElement {
    @Id @GeneratedValue
    private Integer unid;
    @ManyToOne(fetch = FetchType.LAZY)
    private Sched sched;
    @ElementCollection(fetch = FetchType.EAGER) @Enumerated(EnumType.STRING)
    private java.util.Set<SchedDay> schedDays = new java.util.HashSet<>();
    @Column(name = "start_time")
    private java.sql.Time start;
    @Column(name = "stop_time")
    private java.sql.Time stop;
    public Integer getUnid() { return unid; }
    public void setUnid(Integer v) { unid = v; }
    public Sched getSched() { return sched; }
    public void setSched(Sched v) { sched = v; }
    public java.util.Set<SchedDay> getSchedDays() { return schedDays; }
    public void setSchedDays(java.util.Set<SchedDay> v) { schedDays = v; }
    public java.sql.Time getStart() { return start; }
    public void setStart(java.sql.Time v) { start = v; }
    public java.sql.Time getStop() { return stop; }
    public void setStop(java.sql.Time v) { stop = v; }
}
