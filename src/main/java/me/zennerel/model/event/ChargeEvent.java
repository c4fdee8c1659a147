/*
 * Live event that carries an integer money amount; the no-argument constructor leaves it at zero.
 */
package me.zennerel.model.event;

import me.zennerel.model.event.live.ILiveEvent;

public class ChargeEvent implements ILiveEvent {

    public int money;

    public ChargeEvent(int money) {
        this.money = money;
    }

    public ChargeEvent() {
    }
}
