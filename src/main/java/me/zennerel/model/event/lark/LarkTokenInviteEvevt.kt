/*
 * Carries a single AppCompatActivity reference as its only property.
 */
package me.zennerel.model.event.lark

import androidx.appcompat.app.AppCompatActivity

class LarkTokenInviteEvevt(val activity: AppCompatActivity)
