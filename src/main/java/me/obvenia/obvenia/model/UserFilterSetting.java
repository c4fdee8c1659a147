/*
 * Plain holder for user search filters: gender, an age range with its own switch, and price and
 * location flags.
 */
package me.obvenia.obvenia.model;

public class UserFilterSetting {
    public int s_gender;
    public int s_age_from;
    public int s_age_to;
    public boolean age_on;
    public int price_on;
    public int use_location;

}
