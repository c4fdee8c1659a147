/*
 * Plain event payload carrying a player list and four integer status fields.
 */
package me.zennerel.larkmodule.event;

import java.util.ArrayList;

import me.zennerel.model.data.lark.LarkPlayer;

public class LarkStatusEvent {
    public ArrayList<LarkPlayer> players;
    public int stage;
    public int msgType;
    public int link;
    public int result;
}
