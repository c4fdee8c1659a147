/*
 * Holds a single int constant naming an array resource.
 */
package app.resources;

public final class ArrayResources {

    public static final int gender_list = 2130903043;
}
