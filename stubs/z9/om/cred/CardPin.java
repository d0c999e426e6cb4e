// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.cred;

import javax.persistence.*;

@Embeddable
public class CardPin {
    private Long credNum;
    public Long getCredNum() { return credNum; }
    public void setCredNum(Long v) { credNum = v; }
}
