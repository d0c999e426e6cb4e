// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.dev;

import javax.persistence.*;

@Embeddable
public class DoorConfig {
    private Integer strikeTime;
    public Integer getStrikeTime() { return strikeTime; }
    public void setStrikeTime(Integer v) { strikeTime = v; }
}
