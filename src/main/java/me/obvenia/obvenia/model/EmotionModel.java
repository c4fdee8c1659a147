/*
 * Expression entry that carries only the base resource id and regular string.
 */
package me.obvenia.obvenia.model;

public class EmotionModel extends ExpressionBaseModel {

    public EmotionModel(int resId, String regular) {
        this.res_id = resId;
        this.regular = regular;
    }
}
