// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.dev;

import javax.persistence.*;

@Embeddable
public class EncryptionKeyRef {
    private String keyIdentifier;
    public String getKeyIdentifier() { return keyIdentifier; }
    public void setKeyIdentifier(String v) { keyIdentifier = v; }
}
