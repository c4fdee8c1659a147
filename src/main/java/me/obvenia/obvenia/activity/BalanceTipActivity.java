/*
 * Shows a non-cancelable insufficient-balance dialog as the whole content of this screen.
 * Confirming opens the charge screen and closes this one, while cancelling or dismissing the
 * dialog just closes it. finish also removes the dialog and clears the dialog and transaction
 * fields.
 */
package me.obvenia.obvenia.activity;

import android.content.Intent;
import android.os.Bundle;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.widget.ActionDialog;

public class BalanceTipActivity extends BaseActivity3 {

    /**
     * Kept as a field so finish can use it to remove the dialog.
     */
    private android.support.v4.app.FragmentTransaction transaction;
    private ActionDialog tipDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_tip);

        // With setCancelable(false) the dialog can only be closed through its buttons or code, so
        // the listeners below decide when the screen ends.
        tipDialog = ActionDialog.builder()
                .setContent(getString(R.string.your_balance_is_not_enough_for_calling))
                .setCancelable(false)
                .setPositiveText("")
                .setNegativeText("")
                .build();

        tipDialog.setOnClickListener(new ActionDialog.ConfirmDialogListener() {

            @Override
            public void onCancel(boolean isCancel) {
                BalanceTipActivity.this.finish();
            }

            @Override
            public void onConfirm(boolean isOk) {
                Intent intent = new Intent(BalanceTipActivity.this, ChargeNewActivity.class);
                BalanceTipActivity.this.startActivity(intent);
                BalanceTipActivity.this.finish();
            }
        });

        // Dismissal also finishes the activity, so the screen never stays open without its dialog.
        tipDialog.setOnTipDismissListener(this::closeTip);

        // The dialog is added as a fragment without a container, so the layout only acts as a
        // backdrop.
        transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.add(tipDialog, "dialog");
        transaction.c();
    }


    void closeTip() {
        finish();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        // Swipe-back is turned off, so the screen can only be left through the dialog.
        return false;
    }

    /**
     * finish may run more than once, for example from a button and then from the dismiss listener.
     * After the first call tipDialog is null, so the dialog removal is skipped.
     */
    @Override
    public void finish() {
        super.finish();
        if (tipDialog != null) transaction.a(tipDialog);
        transaction = null;
        tipDialog = null;
    }
}
