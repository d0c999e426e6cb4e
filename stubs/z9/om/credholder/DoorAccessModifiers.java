// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.credholder;

import javax.persistence.*;

@Embeddable
public class DoorAccessModifiers {
    private Boolean administrator;
    private Boolean privacyExempt;
    public Boolean getAdministrator() { return administrator; }
    public void setAdministrator(Boolean v) { administrator = v; }
    public Boolean getPrivacyExempt() { return privacyExempt; }
    public void setPrivacyExempt(Boolean v) { privacyExempt = v; }
}
