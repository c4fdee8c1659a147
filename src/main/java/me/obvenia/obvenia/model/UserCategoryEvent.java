/*
 * Carries a sex mask and a price flag together as one event object, both set by the constructor.
 */
package me.obvenia.obvenia.model;

public class UserCategoryEvent {
    public int sexMask;
    public int price_on;

    public UserCategoryEvent(int sexMask,int price_on){
        this.sexMask = sexMask;
        this.price_on = price_on;
    }
}
