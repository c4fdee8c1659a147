/*
 * Shows a BalanceAlertDialog with the payphone tip text; either button writes a per-user
 * "pay_phone_with_money" flag to PageStats and finishes, the positive one first opening
 * PrivilegeSettingActivity.
 */
package me.obvenia.obvenia.activity;

import android.content.Intent;
import android.os.Bundle;

import me.obvenia.obvenia.R;
import me.obvenia.obvenia.util.BackgroundUploader;
import me.obvenia.obvenia.util.PageStats;
import me.obvenia.obvenia.widget.BalanceAlertDialog;

public class ChargeTipActivity extends BaseActivity{
	private BalanceAlertDialog tipDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_dialog);
		final int userId = BackgroundUploader.getUid(this);
		String str = getResources().getString(R.string.payphone_and_hungup_tip);
		tipDialog = BalanceAlertDialog.newInstance(str, 8);
		tipDialog.showDialog(getSupportFragmentManager(), "payphoneDialog");
		tipDialog.setOnClickListener(new BalanceAlertDialog.BalanceAlertListener() {
			
			@Override
			public void onPositiveClick(boolean isFlipCamera) {
				  // Appending userId gives each user an own flag, e.g. uid 42 writes
				  // "pay_phone_with_money42".
				  PageStats.putBoolean(ChargeTipActivity.this, "pay_phone_with_money" + userId, true);
		          openPrivilegeSettings();
		          finish();
				
			}
			
			@Override
			public void onNegativeClick() {
				PageStats.putBoolean(ChargeTipActivity.this, "pay_phone_with_money" + userId, true);
				 finish();
				
			}
		});
	}

    private void openPrivilegeSettings(){
        Intent intent = new Intent(this, PrivilegeSettingActivity.class);
        startActivity(intent);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Dismissing on pause keeps the dialog from outliving the activity once it leaves the
    	// foreground.
    	tipDialog.dismissDialog();
    }
}
