/*
 * Lets the user pick a safe distance on a seek bar, either by dragging or by tapping one of five
 * icons that jump to preset positions. Each choice goes to the presenter. The activity also
 * exposes methods to set the bar, finish, or show a low-balance dialog or a message dialog. The
 * message dialog's buttons are reported back to the presenter.
 */
package me.obvenia.obvenia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import butterknife.Bind;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.presenter.SafeDistancePresenter;
import me.obvenia.obvenia.widget.ActionDialog;

public class SafeDistanceActivity extends BaseActivity3 {

    @Bind(R.id.seek_bar_safe_distance)
    SeekBar seekBar;

    private SafeDistancePresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_distance);
        // The presenter is created after setContentView and before initViews, because the listener
        // installed there calls it.
        presenter = new SafeDistancePresenter(this);
        initViews();
    }

    private void initViews() {
        setTitle(getString(R.string.safe_distance_title));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Submitting only when the drag ends sends one value per gesture rather than one
                // per progress step.
                presenter.submitDistance(seekBar);
            }
        });
    }

    @Override
    public void click(View v) {
        // Each icon sets a fixed progress of 0, 40, 60, 80 or 100 and submits it. Setting progress
        // from code never reaches onStopTrackingTouch, so the explicit submit is required.
        switch (v.getId()) {
        case R.id.iv_safe_distance_people:
            seekBar.setProgress(0);
            presenter.submitDistance(seekBar);
            break;
        case R.id.iv_safe_distance_car:
            seekBar.setProgress(40);
            presenter.submitDistance(seekBar);
            break;
        case R.id.iv_safe_distance_train:
            seekBar.setProgress(60);
            presenter.submitDistance(seekBar);
            break;
        case R.id.iv_safe_distance_plane:
            seekBar.setProgress(80);
            presenter.submitDistance(seekBar);
            break;
        case R.id.iv_safe_distance_rocket:
            seekBar.setProgress(100);
            presenter.submitDistance(seekBar);
            break;
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Moves the bar without submitting; only click and a finished drag call submitDistance.
     */
    public void setSeekProgress(int progress) {
        seekBar.setProgress(progress);
    }

    public void showInsufficientBalanceDialog() {
        // The dialog is not cancelable, so only its buttons close it: confirm opens the charge
        // page and ignore does nothing.
        ActionDialog dialog = ActionDialog.builder().setMessage("余额不足").setCancelable(false).setNegativeText("忽略").setPositiveText("充值").build();
        dialog.setOnClickListener(new ActionDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm(boolean b) {
                goToChargePage();
            }

            @Override
            public void onCancel(boolean b) {
            }
        });
        dialog.showDialog(getSupportFragmentManager(), "chargeDialog");
    }

    private void goToChargePage() {
        Intent intent = new Intent(this, ChargeNewActivity.class);
        startActivity(intent);
        // Closes this screen after starting the charge page, so going back from that page does not
        // return here.
        finish();
    }

    public void showMessageDialog(String message) {
        // This uses the same dialog tag as the balance dialog, and both its buttons report to the
        // presenter.
        ActionDialog dialog = ActionDialog.builder().setMessage(message).setCancelable(false).setNegativeText("忽略").setPositiveText("使用").build();
        dialog.setOnClickListener(new ActionDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm(boolean b) {
                presenter.onUseConfirmed();
            }

            @Override
            public void onCancel(boolean b) {
                presenter.onUseIgnored();
            }
        });
        dialog.showDialog(getSupportFragmentManager(), "chargeDialog");
    }
}
