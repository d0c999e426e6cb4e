// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.dev;

import javax.persistence.*;

@Embeddable
public class ControllerConfig {
    @Embedded
    private EncryptionKeyRef encryptionKeyRef;
    public EncryptionKeyRef getEncryptionKeyRef() { return encryptionKeyRef; }
    public void setEncryptionKeyRef(EncryptionKeyRef v) { encryptionKeyRef = v; }
}
