// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.cred;

import javax.persistence.*;

@Embeddable
public class CardPinTemplate {
    @Enumerated(EnumType.STRING)
    private CredTechnology credTechnology;
    public CredTechnology getCredTechnology() { return credTechnology; }
    public void setCredTechnology(CredTechnology v) { credTechnology = v; }
}
