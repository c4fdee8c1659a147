/*
 * Pairs an AppCompatActivity with a LarkInviteNotify in read-only properties.
 */
package me.zennerel.model.event.lark

import androidx.appcompat.app.AppCompatActivity

class LarkInviteNotifyHolder(val activity: AppCompatActivity,val larkInviteNotify: LarkInviteNotify)
