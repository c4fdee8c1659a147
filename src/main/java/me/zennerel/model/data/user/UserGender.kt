/*
 * Maps each gender to an integer code: 1 for male and 2 for female.
 */
package me.zennerel.model.data.user

enum class UserGender(val value: Int) {

    MALE(1),
    FEMALE(2);
}
