// Stand-in for the Z9 daemon's domain model (not rebuilt here): a Hibernate entity with only the members this driver uses.
package z9.om.cred;

import javax.persistence.*;

@Entity
public class CredTemplate {
    @Id @GeneratedValue
    private Integer unid;
    private String name;
    @Embedded
    private CardPinTemplate cardPinTemplate;
    public Integer getUnid() { return unid; }
    public void setUnid(Integer v) { unid = v; }
    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public CardPinTemplate getCardPinTemplate() { if (cardPinTemplate == null) cardPinTemplate = new CardPinTemplate(); return cardPinTemplate; }
    public void setCardPinTemplate(CardPinTemplate v) { cardPinTemplate = v; }
}
