/*
 * Shared fields for expression entries: a resource id and the regular string.
 */
package me.obvenia.obvenia.model;

public class ExpressionBaseModel {

    public int res_id;

    public String regular;
}
