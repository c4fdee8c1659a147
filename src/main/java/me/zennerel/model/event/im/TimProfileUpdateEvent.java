/*
 * Event that pairs a user id with an avatar thumbnail, both supplied through the one constructor.
 */
package me.zennerel.model.event.im;

public class TimProfileUpdateEvent {


    public int uid;
    public String avatar_thumbnail;

    public TimProfileUpdateEvent(int uid, String avatar_thumbnail) {
        this.uid = uid;
        this.avatar_thumbnail = avatar_thumbnail;
    }
}
