// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.dev.state;

import javax.persistence.*;
import z9.om.dev.Dev;

@Entity
public class DevAspectState {
    @Id @GeneratedValue
    private Integer unid;
    @ManyToOne(fetch = FetchType.LAZY)
    private Dev dev;
    @Enumerated(EnumType.STRING)
    private DevAspect aspect;
    private String state;
    private Double cookedValue;
    private String data;
    public Integer getUnid() { return unid; }
    public void setUnid(Integer v) { unid = v; }
    public Dev getDev() { return dev; }
    public void setDev(Dev v) { dev = v; }
    public DevAspect getAspect() { return aspect; }
    public void setAspect(DevAspect v) { aspect = v; }
    public String getState() { return state; }
    public void setState(String v) { state = v; }
    public Double getCookedValue() { return cookedValue; }
    public void setCookedValue(Double v) { cookedValue = v; }
    public String getData() { return data; }
    public void setData(String v) { data = v; }
}
