// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.credholder;

import javax.persistence.*;

@Embeddable
public class CredHolderEmail {
    @Enumerated(EnumType.STRING)
    private CredHolderEmailType type;
    private String emailAddress;
    public CredHolderEmailType getType() { return type; }
    public void setType(CredHolderEmailType v) { type = v; }
    public String getEmailAddress() { return emailAddress; }
    public void setEmailAddress(String v) { emailAddress = v; }
}
