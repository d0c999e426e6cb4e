// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.evt;

import javax.persistence.*;

@Entity
public class Evt {
    @Id @GeneratedValue
    private Integer unid;
    @Enumerated(EnumType.STRING)
    private EvtCode evtCode;
    @Enumerated(EnumType.STRING)
    private EvtSubCode evtSubCode;
    @Enumerated(EnumType.STRING)
    private EvtModifier evtModifier;
    private String externalId;
    private String externalEvtCodeText;
    private String externalSubCodeText;
    private java.util.Date hwDateTime;
    private String hwTimeZone;
    @Enumerated(EnumType.STRING)
    private z9.om.dev.state.DevAspect devAspect;
    private java.math.BigDecimal rawValue;
    private java.math.BigDecimal cookedValue;
    @Embedded
    private EvtDevRef evtDevRef;
    @Embedded
    private EvtDevRef evtControllerRef;
    @Embedded
    private EvtAccountRef evtAccountRef;
    private Integer credUnid;
    private Integer credHolderUnid;
    public Integer getUnid() { return unid; }
    public void setUnid(Integer v) { unid = v; }
    public EvtCode getEvtCode() { return evtCode; }
    public void setEvtCode(EvtCode v) { evtCode = v; }
    public EvtSubCode getEvtSubCode() { return evtSubCode; }
    public void setEvtSubCode(EvtSubCode v) { evtSubCode = v; }
    public EvtModifier getEvtModifier() { return evtModifier; }
    public void setEvtModifier(EvtModifier v) { evtModifier = v; }
    public String getExternalId() { return externalId; }
    public void setExternalId(String v) { externalId = v; }
    public String getExternalEvtCodeText() { return externalEvtCodeText; }
    public void setExternalEvtCodeText(String v) { externalEvtCodeText = v; }
    public String getExternalSubCodeText() { return externalSubCodeText; }
    public void setExternalSubCodeText(String v) { externalSubCodeText = v; }
    public java.util.Date getHwDateTime() { return hwDateTime; }
    public void setHwDateTime(java.util.Date v) { hwDateTime = v; }
    public String getHwTimeZone() { return hwTimeZone; }
    public void setHwTimeZone(String v) { hwTimeZone = v; }
    public z9.om.dev.state.DevAspect getDevAspect() { return devAspect; }
    public void setDevAspect(z9.om.dev.state.DevAspect v) { devAspect = v; }
    public java.math.BigDecimal getRawValue() { return rawValue; }
    public void setRawValue(java.math.BigDecimal v) { rawValue = v; }
    public java.math.BigDecimal getCookedValue() { return cookedValue; }
    public void setCookedValue(java.math.BigDecimal v) { cookedValue = v; }
    public EvtDevRef getEvtDevRef() { return evtDevRef; }
    public void setEvtDevRef(EvtDevRef v) { evtDevRef = v; }
    public EvtDevRef getEvtControllerRef() { return evtControllerRef; }
    public void setEvtControllerRef(EvtDevRef v) { evtControllerRef = v; }
    public EvtAccountRef getEvtAccountRef() { return evtAccountRef; }
    public void setEvtAccountRef(EvtAccountRef v) { evtAccountRef = v; }
    public Integer getCredUnid() { return credUnid; }
    public void setCredUnid(Integer v) { credUnid = v; }
    public Integer getCredHolderUnid() { return credHolderUnid; }
    public void setCredHolderUnid(Integer v) { credHolderUnid = v; }
}
