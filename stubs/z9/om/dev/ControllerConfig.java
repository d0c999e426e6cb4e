// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.dev;

import javax.persistence.*;

@Embeddable
public class ControllerConfig {
    @Embedded
    private EncryptionKeyRef encryptionKeyRef;
    private String tenantId;
    private String clientId;
    private String clientSecret;
    private String apiKey;
    public EncryptionKeyRef getEncryptionKeyRef() { if (encryptionKeyRef == null) encryptionKeyRef = new EncryptionKeyRef(); return encryptionKeyRef; }
    public void setEncryptionKeyRef(EncryptionKeyRef v) { encryptionKeyRef = v; }
    public String getTenantId() { return tenantId; }
    public void setTenantId(String v) { tenantId = v; }
    public String getClientId() { return clientId; }
    public void setClientId(String v) { clientId = v; }
    public String getClientSecret() { return clientSecret; }
    public void setClientSecret(String v) { clientSecret = v; }
    public String getApiKey() { return apiKey; }
    public void setApiKey(String v) { apiKey = v; }
}
