/*
 * Card value object holding a main title and a list of nested BorderCardBVo cards. The list starts
 * empty rather than null, but the setter can replace it with any list, null included.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.vo;

import java.util.ArrayList;
import java.util.List;

public class BorderCardAVo extends BorderCardVo{

    String mainTitle;

    List<BorderCardBVo> cardBVoList = new ArrayList<>(16);

    public void setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
    }

    public void setCardBVoList(List<BorderCardBVo> cardBVoList) {
        this.cardBVoList = cardBVoList;
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public List<BorderCardBVo> getCardBVoList() {
        return cardBVoList;
    }
}
