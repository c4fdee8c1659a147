/*
 * Event that carries a list of user labels, null by default, and an edit type.
 */
package me.zennerel.user.event;

import java.util.List;

import me.zennerel.model.data.user.UserLabelModel;

public class RefreshUserLabels {
    public List<UserLabelModel> labels = null;
    public int editType;
}
