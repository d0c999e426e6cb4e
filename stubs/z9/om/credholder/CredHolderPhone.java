// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.credholder;

import javax.persistence.*;

@Embeddable
public class CredHolderPhone {
    @Enumerated(EnumType.STRING)
    private CredHolderPhoneType type;
    private String phoneNumber;
    public CredHolderPhoneType getType() { return type; }
    public void setType(CredHolderPhoneType v) { type = v; }
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String v) { phoneNumber = v; }
}
