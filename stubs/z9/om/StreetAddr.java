// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om;

import javax.persistence.*;

@Embeddable
public class StreetAddr {
    private String country;
    private String stateProvince;
    private String postalCode;
    public String getCountry() { return country; }
    public void setCountry(String v) { country = v; }
    public String getStateProvince() { return stateProvince; }
    public void setStateProvince(String v) { stateProvince = v; }
    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String v) { postalCode = v; }
}
